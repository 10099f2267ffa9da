/*
 * Calls switchTracker with the given index and a reason built from the current retry count.
 */
package com.melvenia.app.data.p2p

internal fun switchTrackerOnNoResponse(index: Int) {
    SeedManager.switchTracker(index, SeedManager.retryCount.toString() + " intentos sin respuesta")
}
