/*
 * After a three-second wait, rejoins the channel if it is still current and no peer ID has
 * arrived, clearing the source peer first.
 */
package app.p2p

import kotlinx.coroutines.delay

/** Espera y, si el canal sigue igual y sin ID de peer, vuelve a entrar al canal. */
internal suspend fun P2PManager.clearStalePeerJob(channelId: String) {
    delay(3000L)
    if (currentChannel == channelId && stateFlow.value.myPeerId.isEmpty()) {
        sourcePeer = null
        switchChannel(channelId)
    }
}
