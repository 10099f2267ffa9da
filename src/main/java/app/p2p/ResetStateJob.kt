/*
 * Clears every known peer, asks the WebRTC engine to close all peers, drops pending requests and
 * zeroes the peer ID and peer count. It then restarts through finishReset, keeping the burst time
 * and failure count.
 */
package app.p2p

import kotlinx.coroutines.flow.update

/** Limpia peers y pedidos pendientes, reinicia el estado y vuelve a arrancar. */
internal suspend fun P2PManager.resetStateJob() {
    peerMap.clear()
    webRtcEngine?.closeAllPeers()
    pendingRequests.clear()
    stateFlow.update { it.copy(myPeerId = "", webrtcPeers = 0) }
    finishReset(
        resumeBurstAt = lastBurstAt,
        resumeFailures = bolivaFailures,
        purgePendingRequests = true
    )
}
