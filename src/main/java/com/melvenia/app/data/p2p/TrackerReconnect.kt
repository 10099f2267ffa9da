/*
 * After five seconds, if the manager is not running and this socket is still current, reports the
 * lost tracker in the seed state, then retries connecting three seconds later.
 */
package com.melvenia.app.data.p2p

import io.socket.client.Socket
import kotlinx.coroutines.delay

internal suspend fun trackerReconnect(socket: Socket) {
    delay(5_000)
    if (SeedManager.isRunning || SeedManager.socket !== socket) return
    SeedManager.notifyTrackerLost("el tracker cortó")
    delay(3_000)
    if (SeedManager.socket === socket && !socket.connected()) socket.connect()
}
