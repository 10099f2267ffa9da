/*
 * Calls switchTracker with the given index and a reason that includes the current auth failure
 * count.
 */
package com.melvenia.app.data.p2p

internal fun switchTrackerOnRejection(index: Int) {
    SeedManager.switchTracker(index, "rechaza la línea vigente " + SeedManager.authFailures + " veces")
}
