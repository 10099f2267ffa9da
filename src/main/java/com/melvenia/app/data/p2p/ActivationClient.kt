/*
 * Device activation against the panel: requestCode asks for a code for this installation (its id
 * and secret from PreferencesManager.aparato) and remembers it; checkStatus asks how that code
 * stands. Both answers become an ActivationState: still waiting (with the seconds left), expired,
 * activated as a seed, or client credentials assigned to the code. Network or server failures
 * become Error.
 */
package com.melvenia.app.data.p2p

import android.content.Context
import com.melvenia.app.data.ServerConfig
import com.melvenia.app.data.preferences.PreferencesManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Activación del aparato con un código que el usuario escribe en el celular. */
object ActivationClient {

    /** Estado de un código de activación según el servidor. */
    sealed class ActivationState {
        /** Código mostrado, aún sin activar; vence en [expiraDentro] segundos. */
        data class Waiting(val code: String, val expiraDentro: Int) : ActivationState()
        /** El código se asignó a una cuenta de cliente. */
        data class Credentials(val username: String, val password: String) : ActivationState()
        /** El aparato quedó activado como semilla. */
        data object SeedState : ActivationState()
        /** El código venció sin activarse. */
        data object Expired : ActivationState()
        /** Sin conexión o respuesta inesperada. */
        data class Error(val mensaje: String) : ActivationState()
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // Misma base que el resto de la API del panel: PANEL_APP sin su último segmento.
    private val baseUrl get() = ServerConfig.PANEL_APP.substringBeforeLast('/')

    /** Último código pedido; checkStatus consulta por él. */
    @Volatile
    private var codigoActual: String? = null

    /** Pide un código nuevo para este aparato. */
    suspend fun requestCode(context: Context): ActivationState {
        val s = post(context, "codigo", null)
        if (s is ActivationState.Waiting) codigoActual = s.code
        return s
    }

    /** Estado del último código pedido. */
    suspend fun checkStatus(context: Context): ActivationState {
        val codigo = codigoActual ?: return ActivationState.Error("sin código")
        return post(context, "estado", codigo)
    }

    private suspend fun post(context: Context, ruta: String, codigo: String?): ActivationState =
        withContext(Dispatchers.IO) {
            runCatching {
                val (aparato, secreto) = PreferencesManager(context).aparato()
                val cuerpo = JSONObject().put("aparato", aparato).put("secreto", secreto)
                if (codigo != null) cuerpo.put("codigo", codigo)
                val request = Request.Builder()
                    .url("$baseUrl/api/activacion/$ruta")
                    .post(cuerpo.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                http.newCall(request).execute().use { resp ->
                    val texto = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) return@runCatching ActivationState.Error("HTTP ${resp.code}")
                    parse(JSONObject(texto))
                }
            }.getOrElse { ActivationState.Error(it.message ?: it.toString()) }
        }

    private fun parse(json: JSONObject): ActivationState = when (json.optString("estado")) {
        "esperando" -> ActivationState.Waiting(json.getString("codigo"), json.optInt("expiraDentro", 0))
        "cliente" -> ActivationState.Credentials(json.getString("usuario"), json.getString("clave"))
        "semilla" -> ActivationState.SeedState
        "vencido" -> ActivationState.Expired
        else -> ActivationState.Error("respuesta desconocida")
    }
}
