/*
 * Links the player to P2PManager and sends failure reports to the panel. login and logout set or
 * clear the shared session pair and connect or disconnect the engine. rewriteUrl routes matching
 * live URLs through the local proxy only while a session exists, the engine is ready and CrashGuard
 * has neither shut P2P down nor blocked the channel, and the buffer limits are derived from the
 * engine's target. Report methods build JSON payloads and hand them to postReport, which posts
 * form data on a background thread. Whether session is set decides if P2P status and swarm stats
 * go into a report.
 */
package app.p2p

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.melvenia.app.data.ServerConfig
import config.AppConfig
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

/**
 * Puente entre el reproductor y el motor P2P: sesión del swarm, paso de los canales por el proxy
 * local y reportes de fallos al panel.
 */
object PlaybackReporter {
    // Lista que se le entrega al motor P2P al conectar.
    private val trackerServers = listOf(
        ServerConfig.TRACKER_BO,
        ServerConfig.TRACKER_URL,
    )

    // Segmento .ts o lista .m3u8 de un canal: base, usuario, clave y número de canal.
    private val urlPattern = Regex(
        """^(https?://[^/?#]+)/(?:live/)?([^/?#]+)/([^/?#]+)/(\d+)\.(?:ts|m3u8)(?:\?.*)?$""",
        RegexOption.IGNORE_CASE,
    )

    // Tope diario de reportes de fallo.
    private const val MAX_ERRORS_PER_DIA = 20
    /**
     * The day counter and window start are read and written only inside
     * synchronized(recentErrors); the window starts at the first report, not at midnight.
     */
    private var erroresHoy = 0
    private var inicioDia = 0L
    /**
     * Keyed by "tipo|canal", holding the time in ms of that pair's last accepted report.
     */
    private val recentErrors = HashMap<String, Long>()

    // Esperas (ms) antes de cada reintento de un reporte de fallo.
    private val failureRetryDelays = longArrayOf(30000L, 120000L, 300000L)
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(15L, TimeUnit.SECONDS).build()
    }

    @Volatile private var session: Pair<String, String>? = null

    /**
     * Se llama cuando el detector ve que la imagen no cambia. La app recarga el canal sola y, desde
     * la segunda vez, también manda un registro a soporte y avisa al usuario con un toast.
     */
    fun onFrozenImage(context: Context, canal: String, c: FreezeMonitor.Congelada, extra: Map<String, Any?> = emptyMap(), recargar: () -> Unit) {
        Log.w("DemoTvP2P", "Imagen congelada ${c.segundosQuieta} s en el canal $canal (vez ${c.veces}): se recarga")
        recargar()
        // The first freeze only reloads; from the second one, each event also sends a report.
        if (c.veces < 2) return
        val app = context.applicationContext
        // The callback runs on the report thread, so the toast is posted to the main looper.
        reportFrozenImage(app, canal, c, extra) { codigo ->
            val detalle = if (codigo != null) " (código $codigo)." else "."
            val msg = "La imagen se congeló otra vez y se recargó el canal. Se mandó un registro a soporte$detalle"
            Handler(Looper.getMainLooper()).post { Toast.makeText(app, msg, Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Sent at once with no retries, and without the daily cap or cooldown that reportFailure
     * applies.
     */
    fun reportFrozenImage(
        context: Context,
        canal: String,
        congelada: FreezeMonitor.Congelada,
        extra: Map<String, Any?>,
        done: ((String?) -> Unit)?,
    ) {
        val payload = JSONObject()
        payload.put("tipo", "imagen_congelada")
        payload.put("veces", congelada.veces)
        payload.put("segundosQuieta", congelada.segundosQuieta)
        payload.put("posicionS", congelada.posicionS)
        payload.put("canal", canal)
        payload.put("p2p", if (session != null) getStatusText() else "apagado")
        payload.put("android", Build.VERSION.SDK_INT)
        payload.put("hora", System.currentTimeMillis())
        // extra goes in last, so a key like "canal" overrides the earlier field; null becomes
        // JSONObject.NULL because put with null would remove the key.
        extra.forEach { (k, v) -> payload.put(k, v ?: JSONObject.NULL) }

        postReport(context, "/api/tv/reporte", payload, { code ->
            Log.i("DemoTvP2P", "Registro de imagen congelada (${congelada.veces} veces, canal $canal): ${code ?: "sin código"}")
            done?.invoke(code)
        })
    }

    fun reportFailure(context: Context, tipo: String, canal: String, detalle: String, extra: Map<String, Any?> = emptyMap()) {
        val now = System.currentTimeMillis()
        synchronized(recentErrors) {
            // inicioDia starts at 0, so the first call always opens a new 24-hour window.
            if (now - inicioDia > 24.hours.inWholeMilliseconds) {
                inicioDia = now
                erroresHoy = 0
            }
            val key = "$tipo|$canal"
            // Tope diario + espera mínima por tipo y canal antes de volver a reportar.
            if (erroresHoy >= MAX_ERRORS_PER_DIA) return
            // A missing key counts as time 0 and passes. For a pair reported at t, a retry at t+9
            // min is dropped and one at t+10 min goes through; the slot is used only when both
            // checks pass.
            if (now - (recentErrors[key] ?: 0L) < 10.minutes.inWholeMilliseconds) return
            recentErrors[key] = now
            erroresHoy += 1
        }

        val payload = JSONObject()
        payload.put("tipo", tipo)
        // Credentials are removed before the text is cut to 500 characters.
        payload.put("detalle", sanitize(detalle).take(500))
        payload.put("canal", canal)
        payload.put("p2p", if (session != null) getStatusText() else "apagado")
        payload.put("android", Build.VERSION.SDK_INT)
        payload.put("hora", now)
        // Los datos del swarm solo se agregan si hay sesión P2P.
        if (session != null) P2PManager.statsMap().forEach { (k, v) -> payload.put(k, v ?: JSONObject.NULL) }
        // Only String values are sanitized; other types are sent as they are.
        extra.forEach { (k, v) -> payload.put(k, if (v is String) sanitize(v) else (v ?: JSONObject.NULL)) }
        Log.i("DemoTvP2P", "Fallo $tipo en el canal $canal: ${sanitize(detalle)} (se manda al panel)")
        val appContext = context.applicationContext
        // Up to four attempts: at once, then after 30 s, 2 min and 5 min more.
        postReport(appContext, "/api/app/fallo", payload, retryDelays = failureRetryDelays)
    }

    /**
     * Quita de las direcciones web los usuarios y las claves antes de mandar el texto al panel,
     * también en la forma de canal sin "live/" (base/usuario/clave/N.ts).
     */
    private fun sanitize(text: String): String =
        text.replace(Regex("""/(live|movie|series|timeshift)/[^/\s]+/[^/\s]+/""", RegexOption.IGNORE_CASE), "/$1/-/-/")
        .replace(Regex("""(https?://[^/\s]+)/[^/\s]+/[^/\s]+/(\d+\.(?:ts|m3u8))""", RegexOption.IGNORE_CASE), "$1/-/-/$2")
        .replace(Regex("""(username|password|clave|usuario)=[^&\s]+""", RegexOption.IGNORE_CASE), "$1=-")

    /**
     * Manda el reporte al servidor, en un hilo aparte.
     *
     * [path] es la página del servidor que recibe el aviso.
     * [payload] son los datos concretos: tipo de fallo, canal, estado del P2P, etc.
     * [done] recibe el código de atención que entregó el servidor; si no lo entregó, o no hubo
     *   red, recibe null.
     * [retryDelays] lista cuánto esperar (ms) antes de cada reintento. La lista vacía significa que
     *   ese reporte no se manda otra vez si falla.
     */
    private fun postReport(
        context: Context,
        path: String,
        payload: JSONObject,
        done: ((String?) -> Unit)? = null,
        retryDelays: LongArray = LongArray(0),
    ) {
        // platform is split at the first '-': "demo-12" gives app "demo" and version "12"; with no
        // '-' the version is empty and app is the whole string.
        val app = P2PManager.platform
        // Only the username is sent, or an empty string when there is no session.
        val user = session?.first.orEmpty()
        // If ANDROID_ID can't be read, an empty device_id is sent.
        val deviceId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        val version = app.substringAfter('-', "")
        val body = FormBody.Builder()
            .add("data", payload.toString())
            .add("app", app.substringBefore('-').ifEmpty { app }.take(30))
            .add("platform", "android")
            .add("version", version.take(20))
            .add("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(120))
            .add("user", user.take(80))
            .add("device_id", deviceId.take(80))
            .build()
        val request = Request.Builder()
            .url("${AppConfig.baseUrl}$path")
            .post(body)
            .build()

        // El primer intento sale enseguida; los reintentos esperan dentro de este hilo.
        Thread {
            // Prepending 0 makes the first attempt run with no sleep, so durations become [0,
            // 30000, 120000, 300000].
            val steps = longArrayOf(0L) + retryDelays
            var result: String? = null
            for (delay in steps) {
                if (delay > 0L) Thread.sleep(delay)
                // A non-null result stops the loop. A code or "" comes from success or a permanent
                // 4xx; null comes from 429, 5xx or an exception. Example: 503 then 200 ends on the
                // second attempt.
                result = runCatching {
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            // 4xx permanentes: "" para no reintentar. 5xx/429: null para reintentar.
                            if (response.code in 400..499 && response.code != 429) "" else null
                        } else {
                            // A body that isn't JSON, or has no code, yields "", so done gets
                            // null.
                            runCatching { JSONObject(response.body?.string().orEmpty()).optString("code") }.getOrDefault("")
                        }
                    }
                }.getOrElse {
                    Log.w("DemoTvP2P", "No se pudo mandar el registro al panel ($path): ${it.message}")
                    null
                }
                if (result != null) break
            }
            // "" no es un código: el que llama recibe null.
            done?.invoke(result?.ifEmpty { null })
        }.start()
    }

    fun isLocalProxy(url: String): Boolean = url.startsWith("http://127.0.0.1:${P2PManager.port}/")

    /** Canal de la URL: el del proxy local, el número de canal del patrón en vivo o el último tramo. */
    fun channelId(url: String): String {
        if (isLocalProxy(url)) {
            return P2PManager.currentChannel ?: ""
        }
        val match = urlPattern.matchEntire(url.trim())
        if (match != null) {
            return match.groupValues[4]
        }
        // Catches other extensions under these prefixes: ".../movie/u/p/77.mkv" gives
        // "movie/77.mkv".
        val vod = Regex("/(live|movie|series)/[^/]+/[^/]+/([^/?#]+)").find(url)
        return if (vod != null) {
            "${vod.groupValues[1]}/${vod.groupValues[2]}"
        } else {
            url.substringBefore('?').substringAfterLast('/')
        }
    }

    fun onPlayerStarted() {
        if (CrashGuard.shutdownUntil() == 0L) P2PManager.start()
    }

    fun setApp(app: String, versionCode: Int) {
        P2PManager.appName = app.take(30)
        P2PManager.versionCode = versionCode
    }

    fun onPlayerResumed() {
        P2PManager.resume()
    }

    /**
     * Conecta al swarm con usuario y clave. Si quedó guardada una caída de la app, la reporta.
     */
    @Synchronized
    fun login(context: Context, usuario: String, clave: String) {
        // Blank credentials are ignored and keep any existing session.
        if (usuario.isBlank() || clave.isBlank()) return
        val nueva = usuario to clave
        // The same pair again does nothing: no reconnect and no second crash report.
        if (session == nueva) return
        if (session != null) {
            P2PManager.disconnect()
        }
        session = nueva
        P2PManager.connect(context, trackerServers, usuario, clave)
        // Reported after the session is set, so the report includes P2P status and stats; it still
        // goes through the cap and the cooldown.
        val caida = CrashGuard.takePendingReport()
        if (caida != null) {
            reportFailure(
                context,
                "app_caida",
                caida["canal"]?.toString() ?: "",
                caida["motivo"]?.toString() ?: "",
                caida,
            )
        }
    }

    fun getStatusText(): String {
        val estado = P2PManager.status.value
        // In P2P mode a non-empty fallback wins; otherwise peers 3 with detail "hls" gives "P2P ·
        // 3 · hls".
        return when (estado.modo) {
            ConnectionType.P2P ->
                if (estado.sinP2p.isNotEmpty()) {
                    "Sin P2P · ${estado.sinP2p}"
                } else {
                    "P2P · ${estado.peerCount}" + (if (estado.aviso.isNotEmpty()) " · ${estado.aviso}" else "")
                }
            ConnectionType.DIRECTO -> "Directo"
            ConnectionType.ESPERANDO ->
                if (estado.aviso.isNotEmpty()) "P2P · ${estado.aviso}" else "P2P · conectando"
        }
    }

    /**
     * Target 20000 gives max 36000 (capped) and min 12000; target 30000 gives 36000 and 22000.
     */
    fun maxBufferMs(): Long = (bufferTargetMs() + 16000L).coerceAtMost(36000L)

    fun minBufferMs(): Long = (bufferTargetMs() - 8000L).coerceAtLeast(12000L)

    fun bufferTargetMs(): Long = P2PManager.bufferTargetMs()

    fun onPlayerPaused() {
        P2PManager.pause()
    }

    @Synchronized
    fun logout() {
        // Without a session, logout does nothing.
        if (session == null) return
        session = null
        P2PManager.disconnect()
        CrashGuard.closeSession()
    }

    /**
     * Con sesión P2P y el motor listo, cambia la URL de un canal en vivo por la del proxy local.
     * Si no, o con el P2P apagado o el canal bloqueado por CrashGuard, devuelve la URL tal cual.
     */
    fun rewriteUrl(url: String): String {
        if (session == null) return url
        // Groups are base, user, password and channel number; readiness is checked only after the
        // URL matches.
        val match = urlPattern.matchEntire(url.trim()) ?: return url
        val (base, usuario, clave, canal) = match.destructured
        if (!P2PManager.isReady()) return url
        if (CrashGuard.shutdownUntil() > 0L || CrashGuard.channelBlockedUntil(canal) > 0L) return url
        val manifiesto = "$base/live/$usuario/$clave/$canal.m3u8"
        // Origin and channel are set before start, then the proxy URL wraps the manifest.
        P2PManager.setOrigin(canal, "$base/live/$usuario/$clave")
        P2PManager.setChannel(canal)
        P2PManager.start()
        Log.d("DemoTvP2P", "Canal $canal por el proxy local (${P2PManager.port})")
        return P2PManager.proxy.buildProxyUrl(manifiesto, canal)
    }
}
