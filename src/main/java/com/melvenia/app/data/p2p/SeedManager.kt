/*
 * Runs seed mode as a process-wide object: start picks the line (given account, per-device
 * installation id or stored seed account), opens the control socket to the current tracker and
 * registers there ('semilla:alta'); the tracker answers with the line and TURN credentials, then
 * assigns channels ('semilla:canales'), pauses ('semilla:pausa') or removes the device
 * ('semilla:quitada'). Each assigned channel gets a ChannelSeeder: it downloads the channel's
 * seg_N.ts segments from the list the tracker named, keeps them with their sha256 in a
 * FingerprintCache, joins the channel's mesh on its own socket as role "semilla" and serves the
 * segments to peers through app.seed.WebRtcEngine, within the upload cap (measured upload x line
 * percent, lowered by BandwidthProber's factor). Trackers rotate on repeated silence or rejection
 * and the watchdog returns to the primary. state carries everything SemillaScreen shows.
 */
package com.melvenia.app.data.p2p

import android.content.Context
import android.content.Intent
import android.util.Log
import app.p2p.networkTypeOf
import app.seed.SeedSignaling
import app.seed.ChannelSeedState
import app.seed.DeviceLine
import app.seed.FingerprintCache
import app.seed.BandwidthProber
import app.seed.SeedState
import app.seed.TurnCache
import app.seed.WebRtcEngine
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.ServerConfig
import com.melvenia.app.data.preferences.PreferencesManager
import config.AppConfig
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Gestor del modo semilla: tracker, canales asignados y reparto a los ayudantes. */
object SeedManager {
    private const val TAG = "Semilla"
    private const val EV_ALTA = "semilla:alta"
    private const val EV_CANALES = "semilla:canales"
    private const val EV_PAUSA = "semilla:pausa"
    private const val EV_QUITADA = "semilla:quitada"
    private const val EV_LINEA = "semilla:linea"
    private const val EV_STATS = "semilla:stats"

    // Malla del canal (la misma que usan los ayudantes).
    private const val EV_UNIRSE = "malla:unirse"
    private const val EV_PEERS = "malla:peers"
    private const val EV_SENAL = "malla:senal"
    private const val EV_HUELLA = "malla:huella"

    private val stateFlow = MutableStateFlow(SeedState())
    val state: StateFlow<SeedState> = stateFlow.asStateFlow()

    val httpClient by lazy(HttpClientFactory)

    /** Socket de control con el tracker vigente. */
    @Volatile var socket: Socket? = null
    val channels = ConcurrentHashMap<String, ChannelSeeder>()

    /** El tracker aceptó el alta. */
    @Volatile var isRunning = false
    @Volatile var isRegistering = false
    @Volatile var isPaused = false
    @Volatile var retryCount = 0
    @Volatile var authFailures = 0
    @Volatile var trackerIndex = 0
    /** Hasta cuándo no se vuelve al tracker principal. */
    @Volatile var cooldownUntil = 0L

    private val prober = BandwidthProber()
    private val bytesUploaded = AtomicLong()
    private var scope: CoroutineScope? = null
    private var watchdog: Job? = null
    private var appContext: Context? = null
    private var cuenta: Pair<String, String>? = null
    private var aparato: Pair<String, String>? = null
    @Volatile private var linea: DeviceLine? = null
    @Volatile private var uploadMbps = 0.0
    @Volatile private var network = ""
    private val rnd = Random()

    // Reparto por ventana de un segundo.
    private var ventanaInicio = 0L
    private var ventanaBytes = 0L

    private val trackers: List<String>
        get() = listOf(ServerConfig.TRACKER_URL, ServerConfig.TRACKER_BO, ServerConfig.TRACKER_HTTPS).distinct()

    /**
     * Arranca la semilla con la línea [usuario]/[clave], o, sin ella, con la semilla guardada:
     * primero el modo por aparato, luego la cuenta semilla. Una segunda llamada con la semilla ya
     * en marcha no hace nada.
     */
    @Synchronized
    fun start(context: Context, usuario: String? = null, clave: String? = null) {
        if (scope != null) return
        val ctx = context.applicationContext ?: context
        appContext = ctx
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        stateFlow.value = SeedState(isActive = true)
        s.launch {
            val prefs = PreferencesManager(ctx)
            when {
                usuario != null && clave != null -> cuenta = usuario to clave
                prefs.semillaPorAparatoFlow.first() -> aparato = prefs.aparato()
                else -> cuenta = prefs.cuentaSemilla()?.let { it.username to it.password }
            }
            if (cuenta == null && aparato == null) {
                Log.w(TAG, "Sin línea ni aparato semilla: no se arranca")
                stop()
                return@launch
            }
            stateFlow.update { it.copy(isPerDevice = aparato != null, isActive = aparato == null) }
            network = redActual()
            conectarTracker()
            prober.start(s, httpClient, ProbeUrlProvider, ProbeAllowedCheck)
            launch { initialProbe() }
            launch { periodicStatsReport() }
            launch { summaryLogger() }
            launch { while (isActive) { network = redActual(); refrescar(); delay(2000) } }
        }
    }

    /** Detiene todo; conserva solo el aviso de aparato quitado para la pantalla. */
    @Synchronized
    fun stop() {
        scope?.cancel()
        scope = null
        watchdog = null
        socket?.let { it.off(); it.disconnect() }
        socket = null
        for (c in channels.values) c.close()
        channels.clear()
        prober.stop()
        isRunning = false
        isRegistering = false
        isPaused = false
        retryCount = 0
        authFailures = 0
        cuenta = null
        aparato = null
        linea = null
        stateFlow.value = SeedState(isRemoved = stateFlow.value.isRemoved)
    }

    /** Vuelve el estado a sus valores iniciales. */
    fun resetState() {
        stateFlow.value = SeedState()
    }

    /**
     * Pregunta al servidor si la línea va en modo semilla: "semilla", otro modo, o null si no
     * hubo respuesta en [timeoutMs].
     */
    suspend fun fetchMode(usuario: String, clave: String, timeoutMs: Long): String? =
        withTimeoutOrNull(timeoutMs) {
            withContext(Dispatchers.IO) {
                runCatching {
                    val body = JSONObject().put("usuario", usuario).put("clave", clave).toString()
                    val req = Request.Builder().url(trackers[0] + "/api/semilla/modo")
                        .post(body.toRequestBody("application/json".toMediaType())).build()
                    httpClient.newCall(req).execute().use { r ->
                        if (!r.isSuccessful) null
                        else JSONObject(r.body?.string().orEmpty()).optString("modo").ifEmpty { null }
                    }
                }.getOrNull()
            }
        }

    // ── Tracker ──────────────────────────────────────────────────────────────

    /** La red permite repartir (cable o WiFi, no datos móviles). */
    fun isFastNetwork(): Boolean = network == "wifi" || network == "cable"

    /** Dirección del tracker vigente. */
    fun currentTracker(): String = trackers[trackerIndex.coerceIn(0, trackers.size - 1)]

    /** El tracker principal responde a la sonda. */
    suspend fun isTrackerReachable(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            httpClient.newCall(Request.Builder().url(trackers[0] + AppConfig.probePath()).build())
                .execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    /** Pasa al tracker [index] por [motivo] y se vuelve a registrar allí. */
    fun switchTracker(index: Int, motivo: String) {
        val nuevo = index.mod(trackers.size)
        Log.w(TAG, "Tracker ${currentTracker()} → ${trackers[nuevo]}: $motivo")
        trackerIndex = nuevo
        retryCount = 0
        authFailures = 0
        if (nuevo != 0) {
            cooldownUntil = System.currentTimeMillis() + 300_000L
            if (watchdog?.isActive != true) watchdog = scope?.launch { watchdogLoop() }
        }
        conectarTracker()
    }

    /** Avisa en la pantalla que la semilla quedó sin tracker. */
    fun notifyTrackerLost(motivo: String) {
        Log.w(TAG, "Semilla sin tracker: $motivo")
        stateFlow.update { it.copy(isConnected = false, notice = motivo) }
    }

    private fun siguienteTracker() = (trackerIndex + 1) % trackers.size

    private fun conectarTracker() {
        socket?.let { it.off(); it.disconnect() }
        isRunning = false
        val s = IO.socket(currentTracker(), IO.Options().apply { reconnection = false; forceNew = true })
        socket = s
        s.on(Socket.EVENT_CONNECT) { registrar(s) }
        s.on(Socket.EVENT_DISCONNECT) {
            isRunning = false
            stateFlow.update { it.copy(isConnected = false) }
            scope?.launch { trackerReconnect(s) }
        }
        s.on(Socket.EVENT_CONNECT_ERROR) {
            if (socket !== s) return@on
            retryCount++
            stateFlow.update { it.copy(isConnected = false, notice = "sin respuesta del tracker") }
            if (retryCount >= 3) switchTrackerOnNoResponse(siguienteTracker()) else scope?.launch { socketReconnect(s) }
        }
        s.on(EV_CANALES) { args -> (args.firstOrNull() as? JSONObject)?.let { aplicarCanales(it) } }
        s.on(EV_LINEA) { args -> aplicarLinea((args.firstOrNull() as? JSONObject)?.optJSONObject("linea")) }
        s.on(EV_PAUSA) { args ->
            isPaused = (args.firstOrNull() as? JSONObject)?.optBoolean("pausa") == true
            stateFlow.update { it.copy(isPaused = isPaused) }
        }
        s.on(EV_QUITADA) { quitada() }
        s.connect()
    }

    private fun registrar(s: Socket) {
        isRegistering = true
        val datos = JSONObject()
            .put("version", AppSettings.VERSION_NAME)
            .put("red", network)
            .put("subidaMbps", uploadMbps)
        cuenta?.let { datos.put("usuario", it.first).put("clave", it.second) }
        aparato?.let { datos.put("aparato", it.first).put("secreto", it.second) }
        val respondido = AtomicBoolean(false)
        s.emit(EV_ALTA, arrayOf<Any>(datos)) { args ->
            respondido.set(true)
            isRegistering = false
            onAlta(s, args.firstOrNull() as? JSONObject)
        }
        scope?.launch {
            delay(10_000)
            if (respondido.get() || socket !== s) return@launch
            isRegistering = false
            retryCount++
            if (retryCount >= 3) switchTrackerOnNoResponse(siguienteTracker()) else registrar(s)
        }
    }

    private fun onAlta(s: Socket, respuesta: JSONObject?) {
        if (respuesta == null || !respuesta.optBoolean("ok")) {
            authFailures++
            stateFlow.update { it.copy(isConnected = false, notice = respuesta?.optString("motivo").orEmpty().ifEmpty { "el tracker rechazó la línea" }) }
            if (authFailures >= 3) switchTrackerOnRejection(siguienteTracker()) else scope?.launch { delay(20_000); if (socket === s) registrar(s) }
            return
        }
        retryCount = 0
        authFailures = 0
        isRunning = true
        TurnCache.setCredentials(TurnCache.parseCredentials(respuesta.optJSONObject("turn")))
        stateFlow.update { it.copy(isConnected = true, notice = "", name = respuesta.optString("nombre")) }
        aplicarLinea(respuesta.optJSONObject("linea"))
    }

    private fun aplicarLinea(json: JSONObject?) {
        val l = json?.let {
            DeviceLine(
                it.optString("usuario"), it.optString("clave"), it.optString("nombre"),
                it.optInt("porcentaje", 70), it.optDouble("topeMbps", 0.0), it.optInt("prioridad"),
                it.optInt("maxConexiones"), it.optBoolean("activa", true),
            )
        }
        linea = l
        stateFlow.update {
            it.copy(
                isActive = l?.active ?: (aparato == null),
                name = l?.name?.ifEmpty { null } ?: it.name,
                percent = l?.percent ?: it.percent,
                priority = l?.priority ?: 0,
                maxConnections = l?.maxConnections ?: 0,
            )
        }
        if (l != null && !l.active) cerrarCanales(emptySet())
        refrescar()
    }

    private fun aplicarCanales(json: JSONObject) {
        val arr = json.optJSONArray("canales") ?: JSONArray()
        val ctx = appContext ?: return
        val s = scope ?: return
        val max = linea?.maxConnections ?: 0
        val vigentes = mutableSetOf<String>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val canal = c.optString("canal")
            if (canal.isEmpty() || (max > 0 && vigentes.size >= max)) continue
            vigentes += canal
            val seeder = channels.getOrPut(canal) { ChannelSeeder(ctx, canal, c.optString("lista")).also { it.start(s) } }
            seeder.helpers = c.optInt("ayudantes")
        }
        cerrarCanales(vigentes)
        refrescar()
    }

    private fun cerrarCanales(quedan: Set<String>) {
        for (canal in channels.keys.toList()) if (canal !in quedan) channels.remove(canal)?.close()
    }

    private fun quitada() {
        Log.w(TAG, "El panel quitó este aparato de la semilla")
        val ctx = appContext
        val porAparato = aparato != null
        stateFlow.update { it.copy(isRemoved = true) }
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val prefs = PreferencesManager(ctx ?: return@launch)
                if (porAparato) prefs.setSemillaPorAparato(false) else prefs.setModoSemilla("")
            }
            if (ctx != null) ctx.stopService(Intent(ctx, SemillaService::class.java))
            stop()
        }
    }

    // ── Medición, tope y estadísticas ────────────────────────────────────────

    /** Mide la subida con dos envíos en paralelo al tracker y recalcula el tope. */
    suspend fun probe() = withContext(Dispatchers.IO) {
        runCatching {
            val payload = ByteArray(3_145_728).also { rnd.nextBytes(it) }
            val url = currentTracker() + AppConfig.uploadTestPath + "?peer=semilla"
            val enviados = AtomicLong()
            val inicio = System.nanoTime()
            (1..2).map { async { uploadRequest(url, payload, enviados) } }.awaitAll()
            val segundos = (System.nanoTime() - inicio) / 1e9
            if (enviados.get() > 0 && segundos > 0) {
                uploadMbps = enviados.get() * 8 / segundos / 1e6
                refrescar()
                Log.i(TAG, "Subida medida: %.1f Mb/s, reparte hasta %.1f".format(uploadMbps, topeMbps()))
            }
        }.onFailure { Log.w(TAG, "No se pudo medir la subida: ${it.message}") }
    }

    /** Mb/s que la semilla reparte: la medida por el porcentaje de la línea, sin pasar su tope. */
    private fun topeMbps(): Double {
        val l = linea
        val porcentaje = (l?.percent ?: stateFlow.value.percent) / 100.0
        val medido = uploadMbps * porcentaje
        val tope = l?.capMbps ?: 0.0
        return when {
            uploadMbps <= 0 -> tope
            tope > 0 -> minOf(medido, tope)
            else -> medido
        }
    }

    /** Si el tope deja salir ahora [size] bytes más; sin tope conocido no se limita. */
    @Synchronized
    internal fun permitir(size: Int): Boolean {
        if (isPaused || !isFastNetwork()) return false
        val tope = topeMbps() * prober.factor
        if (tope <= 0) return true
        val ahora = System.currentTimeMillis()
        if (ahora - ventanaInicio >= 1000) { ventanaInicio = ahora; ventanaBytes = 0 }
        return ventanaBytes + size <= tope * 125_000
    }

    @Synchronized
    internal fun anotarServido(size: Int) {
        ventanaBytes += size
        bytesUploaded.addAndGet(size.toLong())
    }

    /** Envía las cifras de la semilla y de cada canal al tracker. */
    fun reportStats() {
        val s = socket ?: return
        if (!s.connected()) return
        val canales = JSONArray()
        for (c in channels.values) canales.put(c.toJson())
        s.emit(EV_STATS, JSONObject()
            .put("red", network)
            .put("subidaMbps", uploadMbps)
            .put("topeMbps", topeMbps())
            .put("factorSubida", prober.factor)
            .put("rttMs", prober.medianRtt)
            .put("mbServidos", bytesUploaded.get() / 1e6)
            .put("canales", canales))
    }

    private fun refrescar() {
        stateFlow.update {
            it.copy(
                network = network,
                uploadMbps = uploadMbps,
                capMbps = topeMbps(),
                uploadFactor = prober.factor,
                channels = channels.values.map { c -> c.snapshot() }.sortedBy { c -> c.channel },
            )
        }
    }

    private fun redActual(): String = networkTypeOf(appContext)

    private fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    // ── Canal ────────────────────────────────────────────────────────────────

    /**
     * Un canal asignado: baja sus segmentos de [lista], los guarda con su huella y los sirve a los
     * peers de la malla del canal, a la que se une con su propio socket.
     */
    class ChannelSeeder(context: Context, val channel: String, private val lista: String) : SeedSignaling {
        @Volatile var isClosed = false
        @Volatile var helpers = 0
        val meshSocket: Socket = IO.socket(currentTracker(), IO.Options().apply { reconnection = false; forceNew = true })
        val segmentStore = SegmentStore()
        val peerManager = PeerManager(WebRtcEngine(context, this, 20))
        private var job: Job? = null
        private val abiertos = ConcurrentHashMap.newKeySet<String>()
        private val downloaded = AtomicInteger()
        private val downloadedBytes = AtomicLong()
        private val served = AtomicInteger()
        private val servedBytes = AtomicLong()
        private val denied = AtomicInteger()
        private val lbFailures = AtomicInteger()

        fun start(scope: CoroutineScope) {
            meshSocket.on(Socket.EVENT_CONNECT) {
                meshSocket.emit(EV_UNIRSE, JSONObject().put("canal", channel).put("papel", "semilla"))
                // Lo que ya se tiene se vuelve a publicar en la malla.
                for (seq in segmentStore.cache.keys()) publicar(seq)
            }
            meshSocket.on(Socket.EVENT_DISCONNECT) { if (!isClosed) scope.launch { delayedConnect(this@ChannelSeeder) } }
            meshSocket.on(Socket.EVENT_CONNECT_ERROR) { if (!isClosed) scope.launch { delayedForcedConnect(this@ChannelSeeder) } }
            meshSocket.on(EV_PEERS) { args ->
                val peers = (args.firstOrNull() as? JSONObject)?.optJSONArray("peers") ?: return@on
                helpers = maxOf(helpers, peers.length())
            }
            meshSocket.on(EV_SENAL) { args ->
                val j = args.firstOrNull() as? JSONObject ?: return@on
                val de = j.optString("de")
                val datos = j.optJSONObject("datos") ?: return@on
                when (j.optString("tipo")) {
                    "offer" -> peerManager.engine.handleOffer(de, datos)
                    "answer" -> peerManager.engine.setRemoteAnswer(de, datos)
                    "candidate" -> peerManager.engine.addRemoteCandidate(de, datos)
                }
            }
            meshSocket.connect()
            job = scope.launch { while (isActive && !isClosed) { bajar(); delay(2000) } }
        }

        fun close() {
            isClosed = true
            job?.cancel()
            meshSocket.off()
            meshSocket.disconnect()
            peerManager.engine.close()
            segmentStore.cache.clear()
        }

        /** Baja de la lista los segmentos nuevos (los últimos 3 al empezar) y los ofrece. */
        private fun bajar() {
            if (SeedManager.isPaused) return
            val texto = runCatching {
                SeedManager.httpClient.newCall(Request.Builder().url(lista).build()).execute().use {
                    if (it.isSuccessful) it.body?.string() else null
                }
            }.getOrNull()
            if (texto == null) { lbFailures.incrementAndGet(); return }
            val base = lista.toHttpUrlOrNull() ?: return
            val uris = texto.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
                .mapNotNull { u -> SEG.find(u.substringBefore('?').substringAfterLast('/'))?.groupValues?.get(1)?.toIntOrNull()?.let { it to u } }
            val ultimo = segmentStore.cache.keys().maxOrNull() ?: -1
            for ((seq, uri) in uris.takeLast(3).filter { it.first > ultimo }) {
                val url = base.resolve(uri) ?: continue
                val bytes = runCatching {
                    SeedManager.httpClient.newCall(Request.Builder().url(url).build()).execute().use {
                        if (it.isSuccessful) it.body?.bytes() else null
                    }
                }.getOrNull()
                if (bytes == null || bytes.isEmpty()) { lbFailures.incrementAndGet(); continue }
                segmentStore.put(seq, bytes)
                downloaded.incrementAndGet()
                downloadedBytes.addAndGet(bytes.size.toLong())
            }
            offerPendingSegments(this)
        }

        /** Publica en la malla la huella del segmento [seq]. */
        internal fun publicar(seq: Int) {
            val huella = segmentStore.huellas[seq] ?: return
            if (meshSocket.connected()) {
                meshSocket.emit(EV_HUELLA, JSONObject().put("canal", channel).put("seq", seq)
                    .put("sha256", huella.first).put("bytes", huella.second))
            }
        }

        private fun senal(peerId: String, tipo: String, datos: JSONObject) {
            meshSocket.emit(EV_SENAL, JSONObject().put("para", peerId).put("tipo", tipo).put("datos", datos))
        }

        override fun sendOffer(peerId: String, offer: JSONObject) = senal(peerId, "offer", offer)
        override fun sendAnswer(peerId: String, answer: JSONObject) = senal(peerId, "answer", answer)
        override fun sendIceCandidate(peerId: String, candidate: JSONObject) = senal(peerId, "candidate", candidate)
        override fun onRouteUpdated(peerId: String, route: String) = Unit
        override fun onPeerReady(peerId: String) { abiertos += peerId }
        override fun onPeerClosed(peerId: String) { abiertos -= peerId }
        override fun onAck(peerId: String, seq: Int) = Unit
        override fun getSegment(seq: Int): ByteArray? = segmentStore.cache.get(seq)

        override fun canSend(size: Int): Boolean =
            SeedManager.permitir(size).also { if (!it) denied.incrementAndGet() }

        override fun onSegmentSent(size: Int) {
            served.incrementAndGet()
            servedBytes.addAndGet(size.toLong())
            SeedManager.anotarServido(size)
        }

        fun snapshot() = ChannelSeedState(
            channel, abiertos.size, helpers, downloaded.get(), mb(downloadedBytes.get()),
            served.get(), mb(servedBytes.get()), denied.get(), lbFailures.get(),
        )

        fun toJson(): JSONObject = snapshot().let {
            JSONObject().put("canal", it.channel).put("peers", it.peers).put("ayudantes", it.helpers)
                .put("bajados", it.downloaded).put("mbBajados", it.downloadedMb).put("servidos", it.served)
                .put("mbServidos", it.servedMb).put("negados", it.denied).put("fallosLb", it.lbFailures)
        }

        /** Resumen de una línea para el registro. */
        fun describe(): String =
            "$channel: ${abiertos.size} peers, bajados ${downloaded.get()}, servidos ${served.get()}, negados ${denied.get()}, fallos ${lbFailures.get()}"

        /** Segmentos bajados del canal, con su huella, y los que aún no se ofrecieron. */
        inner class SegmentStore {
            val cache = FingerprintCache(30)
            val huellas = ConcurrentHashMap<Int, Pair<String, Int>>()
            private val pendientes = CopyOnWriteArrayList<Int>()

            fun put(seq: Int, bytes: ByteArray) {
                val sha = sha256(bytes)
                cache.put(seq, bytes, sha)
                huellas[seq] = sha to bytes.size
                huellas.keys.filter { it !in cache.keys() }.forEach { huellas.remove(it) }
                pendientes += seq
            }

            /** Devuelve y vacía los segmentos aún sin ofrecer, en orden de llegada. */
            fun pendingIndices(): List<Int> = pendientes.toList().also { pendientes.removeAll(it.toSet()) }
        }

        /** Los peers del canal, a través del motor WebRTC de la semilla. */
        inner class PeerManager(val engine: WebRtcEngine) {
            /** Avisa a los peers conectados y a la malla que el segmento [seq] está disponible. */
            fun offerSegment(seq: Int) {
                engine.broadcastAck(seq)
                publicar(seq)
            }
        }

        private fun mb(b: Long) = Math.round(b / 1e5) / 10.0

        private companion object {
            val SEG = Regex("^seg_(\\d{1,9})\\.ts$")
        }
    }
}
