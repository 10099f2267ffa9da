/*
 * Returns true only when the callback ran on a 200 or 206 body. Any other code, a missing body or
 * any throw, including one from the callback, gives false.
 */
package app.p2p

import android.util.Log
import okhttp3.Call
import okio.BufferedSource

/**
 * Ejecuta la llamada al origen y entrega el cuerpo al callback para que
 * lo vaya leyendo a medida que baja. Con 206 el cuerpo ya empieza en la
 * posición pedida; con 200 se salta hasta ella con skip().
 */
internal suspend fun P2PManager.fetchOrigin(call: Call, offset: Int, block: (BufferedSource) -> Unit): Boolean =
    try {
        call.execute().use { resp ->
            if (resp.code != 200 && resp.code != 206) {
                Log.w("P2PManager", "Origen de Bolivia: HTTP ${resp.code}")
                false
            } else {
                val cuerpo = resp.body?.source() ?: return@use false
                // 200: el cuerpo llega desde 0, se avanza hasta el
                // offset pedido.
                if (resp.code == 200 && offset > 0) cuerpo.skip(offset.toLong())
                block(cuerpo)
                true
            }
        }
    } catch (e: Throwable) {
        // A cancelled call is expected to fail, so only other failures are logged.
        if (!call.isCanceled()) Log.w("P2PManager", "Origen de Bolivia: ${e.message}")
        false
    }
