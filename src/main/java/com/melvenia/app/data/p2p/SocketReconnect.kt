/*
 * After twenty seconds, reconnects this socket only if it is still SeedManager's current one.
 */
package com.melvenia.app.data.p2p

import io.socket.client.Socket
import kotlinx.coroutines.delay

internal suspend fun socketReconnect(socket: Socket) {
    delay(20_000)
    if (SeedManager.socket === socket) socket.connect()
}
