/*
 * After twenty seconds, calls connect on an open seeder's socket, even if it is already connected.
 */
package com.melvenia.app.data.p2p

import kotlinx.coroutines.delay

internal suspend fun delayedForcedConnect(seeder: SeedManager.ChannelSeeder) {
    delay(20_000)
    if (!seeder.isClosed) seeder.meshSocket.connect()
}
