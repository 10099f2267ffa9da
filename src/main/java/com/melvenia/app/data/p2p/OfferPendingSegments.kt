/*
 * Offers every pending segment index in the seeder's store to its peer manager, in the order the
 * store returns them.
 */
package com.melvenia.app.data.p2p

internal fun offerPendingSegments(seeder: SeedManager.ChannelSeeder) {
    for (index in seeder.segmentStore.pendingIndices()) seeder.peerManager.offerSegment(index)
}
