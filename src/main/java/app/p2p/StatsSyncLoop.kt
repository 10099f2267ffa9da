/*
 * Runs the periodic sync until its scope is no longer active, waiting one interval before the
 * first pass and after each pass. While the socket is missing or disconnected, a pass does
 * nothing, but the waiting continues.
 */
package app.p2p

import config.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loop de sincronización. Cada [syncIntervalMs], con el socket conectado:
 *   1) Emite nuestro inventario de segmentos.
 *   2) Publica nuestro estado.
 *   3) Refresca credenciales TURN si caducan pronto.
 *   4) Actualiza en el estado si se comparte y la velocidad de subida.
 *   5) Evalúa la topología.
 */
internal suspend fun P2PManager.statsSyncLoop(scope: CoroutineScope) {
    if (!scope.isActive) return
    delay(syncIntervalMs)
    while (true) {
        val s = hubSocket
        if (s != null && s.connected()) {
            // 1) Inventario.
            hubSocket?.emit(AppConfig.segmentsEvent, wrapPayload(JSONObject().apply {
                put("segments", JSONArray(ownSegments()))
            }))
            // 2) Estado.
            publishStatus()
            // 3) Credenciales TURN frescas.
            if (TurnCredentialsStore.expiresSoon()) {
                // The request carries an empty object. The ack's first argument is read as JSON,
                // and anything else leaves the stored credentials unchanged.
                hubSocket?.emit(AppConfig.turnEvent, arrayOf<Any>(JSONObject())) { args ->
                    val reply = args?.firstOrNull() as? JSONObject ?: return@emit
                    TurnCredentialsStore.setCredentials(
                        TurnCredentialsStore.parseCredentials(reply.optJSONObject("turn"))
                    )
                }
            }
            // 4) Estado de compartir y velocidad de subida.
            stateFlow.update {
                // For example, a cap of 2.0 reports currentUploadMbps(), while a cap of 0.0 or
                // below reports 0.0.
                it.copy(
                    isSharingAllowed = isSharingEnabled(),
                    // Sin tope (0) la velocidad se reporta como 0.
                    topeSubidaMbps = if (uploadCapMbps > 0.0) currentUploadMbps() else 0.0,
                )
            }
            // Fuera del modo fuente, en un canal P2P se refresca la sesión.
            if (!isSource() &&
                currentChannel?.let { channelModes[it] } == ConnectionType.P2P
            ) {
                CrashGuard.refreshSession()
            }
            // 5) Topología.
            updateTopology()
        }
        // Activity is checked only here, after a full pass, so a pass that has begun finishes
        // before the loop exits.
        if (!scope.isActive) break
        delay(syncIntervalMs)
    }
}
