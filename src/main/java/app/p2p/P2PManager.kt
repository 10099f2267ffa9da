/*
 * Runs the P2P side of playback as a singleton object whose suspend loops share its state: the
 * current channel, its mode, the stats counters, the hub socket and the measured upload speed.
 * measureUpload times two parallel uploads and publishes a new upload cap to the state flow.
 * keepChannelJoined retries the P2P join and can switch the channel to direct mode. reportStats
 * sends the counters to the hub every 30 s, and watchPlayback falls back or calls onStall when
 * playback stops moving. reset and reconnect both clear or reopen the hub connection through
 * connectSocket.
 *
 * Keeps the signaling registration alive, watches for the primary server to recover while a
 * fallback server is in use, and launches coroutines that fetch chunks or whole segments from
 * peers or from the lb. The launch helpers share concurrent maps with their caller. inFlight maps
 * a chunk index to the owner fetching it, either a peer id or "lb", and a per-peer load or busy
 * map tracks peers. Each helper releases its own entries in a finally block, so a failed or
 * cancelled fetch frees its chunks for another owner.
 *
 * Picks and runs piece downloads from remote peers: a predicate filters which connected peers may
 * serve a piece, a comparator orders them, and a launcher runs each fetch as a coroutine. All
 * three use one shared map of per-peer active counts, which the launcher only decrements, so
 * counts stay balanced only if each launch is matched by an increment. Since false sorts before
 * true, non-seed peers come first, then the least busy, then lower score and rank.
 */
package app.p2p

import android.content.Context
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import config.AppConfig
import java.security.MessageDigest
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Orquestador P2P.
 */
object P2PManager : SignalingChannel {

    /** Contadores del canal actual: van al hub cada 30 s y a los reportes de fallos. */
    class Stats {
        var obtained = 0
        var onTime = 0
        var late = 0
        var lost = 0
        var badSha = 0
        var fromSeed = 0
        var fromHelper = 0
        var fromLb = 0
        var lbBytes = 0L
        var rescueDenied = 0
        var fromOrigin = 0
        var originBytes = 0L
        var originFailures = 0
        var permissionFailures = 0
        var p2pBytes = 0L
        var turnBytes = 0L
        var served = 0
        var servedBytes = 0L
        var requests = 0
        var failures = 0
        var totalWaitMs = 0L
        var maxWaitMs = 0L
        var firstImageMs = -1L
        var stalls = 0
        var stallMs = 0L
        var races = 0
        var racesWon = 0
        var paused = 0
        var chunksFromPeers = 0
        var peerSegments = 0
    }

    /** Puerto del proxy HLS local. */
    const val port = 8088
    const val syncIntervalMs = 5000L

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val stateFlow = MutableStateFlow(P2PState())
    val status: StateFlow<P2PState> = stateFlow
    val proxy: HlsProxy by lazy(HlsProxyProvider)
    @Volatile var stats = Stats()

    @Volatile var appName = ""
    @Volatile var versionCode = 0
    /** "app-versión", como lo espera el panel. */
    val platform: String get() = "$appName-$versionCode"

    @Volatile var currentChannel: String? = null
    val channelModes: MutableMap<String?, ConnectionType> = ConcurrentHashMap()
    private val origins = ConcurrentHashMap<String, String>()
    val origin: String? get() = currentChannel?.let { origins[it] }

    // Tracker (hub): servidores en orden, el que se usa y la sesión.
    @Volatile var hubSocket: Socket? = null
    @Volatile var hubUrl = ""
    const val hubPath = "/socket.io/"
    @Volatile var primaryBases: List<String> = emptyList()
    @Volatile var fallbackLevel = 0
    @Volatile private var credentials: Pair<String, String>? = null
    @Volatile private var appContext: Context? = null
    private var joinJob: Job? = null
    private var loops: Job? = null

    // Malla: peers del canal, sus huellas y el motor WebRTC.
    @Volatile var webRtcEngine: WebRtcEngine? = null
    val peerMap = ConcurrentHashMap<String, RemotePeer>()
    val channelPeers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val excludedPeers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val huellas = ConcurrentHashMap<Int, Fingerprint>()
    private val peerFailures = ConcurrentHashMap<String, Int>()
    private val peerLatency = ConcurrentHashMap<String, Long>()
    @Volatile var sourcePeer: String? = null

    // Segmentos: en curso, a medio armar y ya armados.
    val pendingRequests = ConcurrentHashMap<Int, Deferred<ByteArray?>>()
    val fetchStartedAt = ConcurrentHashMap<Int, Long>()
    internal val segmentBuffers = ConcurrentHashMap<Int, SegmentBuffer>()
    val segmentPlans = ConcurrentHashMap<Int, TrozoMapa>()
    val segmentCache = FingerprintCache(30)
    private val lbPending = AtomicInteger()
    private val control = RemoteControlConfig()
    @Volatile var safeModeUntil = 0L
    @Volatile var secureUntil = 0L

    // LB y origen.
    val cdnClient: OkHttpClient = DefaultHttpClientProvider()
    private val httpClient: OkHttpClient by lazy(SlowHttpClientProvider)
    private val lbClient: OkHttpClient by lazy(FastHttpClientProvider)
    private val lbBaseUrl: String get() = serverBase()
    @Volatile var lbMbps = 0.0
    @Volatile private var lbLatency = 0L
    @Volatile var lbOnly = false
    @Volatile var withoutP2p = ""
    @Volatile var bolivaFailures = 0
    @Volatile var lastBurstAt = 0L

    // Subida.
    val uploadLimiter = BandwidthEstimator()
    val uploadedBytes = AtomicLong()
    @Volatile var uploadMbps = 0.0
    @Volatile var uploadMeasuredOn = ""
    @Volatile var uploadMeasuredAt = 0L
    @Volatile var measuringUpload = false
    /** Tope remoto de subida en Mb/s; 0 es sin tope. */
    @Volatile var uploadCapMbps = control.maxUploadMbps
    private const val probeSlot = -1
    private var uploadedAtLastRate = 0L
    private var lastRateAt = 0L

    // Reproducción.
    @Volatile var paused = false
    @Volatile var playStartedAt = 0L
    @Volatile var lastSegmentAt = 0L
    @Volatile var stallHandled = false
    @Volatile var bufferMs = 0L
    @Volatile var bufferReportedAt = 0L
    @Volatile private var noP2pAttempts = 0
    private val joinPacer = JoinPacer()

    /** Espera entre altas al canal: crece de 10 s a 60 s mientras todo va bien. */
    private class JoinPacer {
        private var intervalMs = 10_000L
        fun nextIntervalMs(): Long = intervalMs.also { intervalMs = (intervalMs * 2).coerceAtMost(60_000L) }
    }


    // Uploads random data to the load balancer over two parallel requests and derives the upload speed.
    suspend fun measureUpload(peerId: String, network: String) = coroutineScope {
        try {
            val payload = ByteArray(3145728)
            Random().nextBytes(payload)
            // The p parameter is added only when probeSlot is zero or more.
            val url = lbBaseUrl + AppConfig.uploadTestPath + "?peer=" + peerId +
                (if (probeSlot >= 0) "&p=$probeSlot" else "")
            // Snapshot of the served-bytes counter, so bytes sent to peers during the test can be
            // added to the result.
            val servedBefore = uploadedBytes.get()
            val startNanos = System.nanoTime()
            // Atomic because both async requests may add to it at the same time.
            val sent = AtomicLong(0L)
            (1..2).map {
                async {
                    val request = Request.Builder()
                        .url(url)
                        .post(payload.toRequestBody("application/octet-stream".toMediaType()))
                        .build()
                    // use closes the response. A request counts only on a success status, and then
                    // it adds the full payload size.
                    httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            sent.addAndGet(payload.size.toLong())
                        }
                    }
                }
            }.awaitAll()

            // Wall time for both requests together, because they run in parallel.
            val seconds = (System.nanoTime() - startNanos) / 1E9
            // With no successful request, or zero elapsed time, the previous uploadMbps is kept.
            // Example: both succeed (6291456 bytes), 1000000 bytes go to peers in the meantime,
            // and 2 s pass: 7291456 × 8 / 2 / 1e6 ≈ 29.2 Mb/s.
            if (sent.get() > 0L && seconds > 0.0) {
                // Bytes served to peers during the test also count as upload.
                uploadMbps = (sent.get() + (uploadedBytes.get() - servedBefore).coerceAtLeast(0L)) * 8 / seconds / 1E6
                uploadMeasuredOn = network
                uploadMeasuredAt = System.currentTimeMillis()
                // The cap is published only after the new speed and the network it was measured on
                // are stored.
                stateFlow.update { it.copy(topeSubidaMbps = computeUploadCap()) }
                Log.i(
                    "P2PManager",
                    String.format("Subida medida: %.1f Mb/s, se reparte hasta %.1f", uploadMbps, computeUploadCap())
                )
            }
        } catch (e: Exception) {
            Log.w("P2PManager", "No se pudo medir la subida: " + e.message)
        } finally {
            // Runs on success and on failure alike, so the flag never stays set after a
            // measurement ends.
            measuringUpload = false
        }
    }

    /**
     * Drops all peer and mesh state, zeroes the channel and peer count in the state flow, then
     * reopens the hub socket.
     */
    fun reset() {
        peerMap.clear()
        webRtcEngine?.closeAllPeers()
        channelPeers.clear()
        stateFlow.update { it.copy(channelId = "", peerCount = 0) }
        connectSocket(hubUrl, hubPath, true)
    }

    // Keeps trying to join the channel over P2P; falls back to direct when the LB gives no map.
    suspend fun keepChannelJoined(channel: String) = coroutineScope {
        var firstJoin = true
        // The loop ends as soon as the user switches to another channel.
        while (isActive && currentChannel == channel) {
            val token = permissionFor(channel)
            // With no token, joinP2P is not called and the attempt counts as a failure. Every join
            // after the first passes true as the third argument.
            val joined = token != null && joinP2P(channel, token, !firstJoin)
            // onFirstJoin runs only once per call, on the first successful join.
            if (joined && firstJoin) {
                onFirstJoin()
                firstJoin = false
            }
            // Counts consecutive failures; any success resets it to zero.
            noP2pAttempts = if (joined) 0 else noP2pAttempts + 1
            // Example: with lbOnly set, three failed attempts in a row (10 s apart) switch the
            // channel to direct on the third, and returning ends the loop.
            if (lbOnly && noP2pAttempts >= 3) {
                Log.w("P2PManager", "Canal $channel sin P2P y el LB no da el mapa: directo")
                setMode(channel, ConnectionType.DIRECTO)
                return@coroutineScope
            }
            // After a success, joinPacer sets the wait; after a failure, it is a fixed 10 s.
            delay(if (joined) joinPacer.nextIntervalMs() else 10000L)
        }
    }

    /**
     * Waits 20 s before reconnecting; nothing happens if no socket exists.
     */
    suspend fun reconnectLater() {
        delay(20000L)
        hubSocket?.connect()
    }

    // Sends usage statistics to the hub every 30 s while the current channel runs over P2P.
    suspend fun reportStats() = coroutineScope {
        // A cycle where the socket is disconnected or the channel is not in P2P mode is skipped,
        // not queued.
        while (isActive) {
            delay(30000L)
            val socket = hubSocket
            if (socket != null && socket.connected()) {
                if (currentChannel != null && channelModes[currentChannel] == ConnectionType.P2P) {
                    // The stats, the engine and a copy of the peer list are taken once, so every
                    // field in this report comes from the same references.
                    val counters = stats
                    val meshEngine = webRtcEngine
                    val peers = channelPeers.toList()
                    val json = JSONObject()
                    json.put("tipo", "app")
                    json.put("version", versionCode)
                    json.put("red", networkType())
                    json.put("comparte", if (isSharingEnabled()) 1 else 0)
                    json.put("subidaMbps", round1(uploadMbps))
                    json.put("topeMbps", round1(computeUploadCap()))
                    json.put("obtenidos", counters.obtained)
                    json.put("aTiempo", counters.onTime)
                    json.put("tarde", counters.late)
                    json.put("perdidos", counters.lost)
                    json.put("shaMal", counters.badSha)
                    json.put("deSemilla", counters.fromSeed)
                    json.put("deAyudante", counters.fromHelper)
                    json.put("deLb", counters.fromLb)
                    json.put("mbLb", round1(counters.lbBytes / 1E6))
                    json.put("rescNegados", counters.rescueDenied)
                    json.put("deOrigen", counters.fromOrigin)
                    json.put("mbOrigen", round1(counters.originBytes / 1E6))
                    json.put("origenMal", counters.originFailures)
                    json.put("origen", if (origin != null) 1 else 0)
                    val token = permissionFor(currentChannel)
                    // 1 only when a token exists and still passes isPermissionValid.
                    json.put("permiso", if (token != null && isPermissionValid(token)) 1 else 0)
                    json.put("permisoMal", counters.permissionFailures)
                    json.put("mbP2p", round1(counters.p2pBytes / 1E6))
                    json.put("mbTurn", round1(counters.turnBytes / 1E6))
                    json.put("servidos", counters.served)
                    json.put("mbServidos", round1(counters.servedBytes / 1E6))
                    json.put("factorSubida", round1(uploadLimiter.qualityFactor))
                    json.put("rttMs", uploadLimiter.medianDelay)
                    json.put("peers", peers.size)
                    // A null engine makes this count zero.
                    json.put("peersTurn", peers.count { meshEngine?.getRoute(it) == "turn" })
                    json.put("peersMismoOperador", peers.count {
                        val info = peerMap[it]
                        // Peers with no info entry are not counted.
                        info != null && info.cerca <= 3
                    })
                    json.put("pedidos", counters.requests)
                    json.put("fallos", counters.failures)
                    // Integer average. Example: 4500 ms over 4 requests gives 1125. With zero
                    // requests, 0 is sent so there is no division by zero.
                    json.put("esperaMediaMs", if (counters.requests > 0) counters.totalWaitMs / counters.requests else 0L)
                    json.put("esperaMaxMs", counters.maxWaitMs)
                    json.put("primeraImagenMs", counters.firstImageMs)
                    json.put("cortes", counters.stalls)
                    // Whole seconds; the remainder is dropped.
                    json.put("sCortes", counters.stallMs / 1000)
                    json.put("fuente", if (isSource()) 1 else 0)
                    json.put("lbMs", lbLatencyMs())
                    json.put("lbMbps", round1(lbMbps))
                    json.put("soloLb", if (lbOnly) 1 else 0)
                    if (lbOnly) {
                        // Sent only in LB-only mode.
                        json.put("sinP2p", withoutP2p)
                    }
                    json.put("seguro", if (System.currentTimeMillis() < secureUntil) 1 else 0)
                    json.put("carreras", counters.races)
                    json.put("carrerasGan", counters.racesWon)
                    json.put("pausados", counters.paused)
                    json.put(
                        "bufer",
                        if (System.currentTimeMillis() - bufferReportedAt < 3000L) bufferMs / 1000 else -1L
                    )
                    json.put("caidas", round1(CrashGuard.recentWeight()))
                    socket.emit(AppConfig.statsEvent, json)
                }
            }
        }
    }

    fun reconnect() {
        connectSocket(hubUrl, hubPath, true)
    }

    // Checks every second that playback makes progress over P2P.
    suspend fun watchPlayback() = coroutineScope {
        while (isActive) {
            delay(1000L)
            val channel = currentChannel
            if (channel != null && !lbOnly && channelModes[channel] == ConnectionType.P2P) {
                val now = System.currentTimeMillis()
                val startedAt = playStartedAt
                // No first image 30 s after playback started triggers a fallback, and this check
                // takes priority over stall detection.
                if (stats.firstImageMs < 0L && startedAt > 0L && now - startedAt > 30000L) {
                    fallBack("sin imagen en 30 s")
                } else {
                    val lastSegment = lastSegmentAt
                    // The flag is set before onStall, so later ticks do not repeat the call while
                    // it stays set.
                    if (lastSegment > 0L && !stallHandled && now - lastSegment > 12000L) {
                        stallHandled = true
                        onStall(now)
                    }
                }
            }
        }
    }


    /** URL de salud del servidor actual. */
    private val currentHealthUrl: () -> String = { serverBase() + Endpoints.healthPath() }

    /** Hay canal, el P2P está activo y no está en pausa. */
    private val canAnnounce: () -> Boolean = { currentChannel != null && isSharingEnabled() && !paused }

    /** Cancela la llamada HTTP si se cancela la corrutina que la espera. */
    private fun CancellableContinuation<*>.cancelCallOnCancellation(call: Call) {
        // The call is cancelled only if the waiting coroutine is cancelled, so the request does
        // not outlive its waiter.
        invokeOnCancellation { call.cancel() }
    }

    /** Orden de peers: rol, puntuación propia y latencia. */
    private fun rankPeers(peers: List<RemotePeer>): List<RemotePeer> =
        peers.sortedWith(compareBy({ it.role == "semilla" }, { peerScore(it.peerId) }, { it.latency }))

    /** Si a los 10 s el servidor no confirmó el registro en [channel], se vuelve a registrar. */
    private fun retryRegistrationIfUnacked(channel: String) = scope.launch {
        delay(10_000L)
        // An empty myPeerId means no ack has arrived. The channel check skips the retry if the
        // channel changed during the 10 s.
        if (currentChannel == channel && stateFlow.value.myPeerId.isEmpty()) {
            Log.w("P2PManager", "Sin ack de registro tras 10s \u2014 reintentando")
            currentChannel = null
            setChannel(channel)
        }
    }

    /**
     * Mientras se usa un servidor de respaldo, sondea el principal cada 30 s y
     * vuelve a él tras dos respuestas correctas seguidas.
     */
    private fun watchPrimary() = scope.launch {
        var healthyChecks = 0
        // The loop also stops once fallbackLevel returns to 0 by any other route.
        while (isActive && fallbackLevel != 0) {
            delay(30_000L)
            val base = primaryBases.firstOrNull() ?: return@launch
            // Any exception counts as unhealthy through getOrDefault(false), and use closes the
            // response.
            val healthy = runCatching {
                client().newCall(Request.Builder().url(base + Endpoints.healthPath()).build()).execute()
                    .use { it.isSuccessful }
            }.getOrDefault(false)
            // Any failure resets the counter, so success, failure, success leaves it at 1.
            // Returning to the primary takes at least 60 s.
            if (healthy) healthyChecks++ else healthyChecks = 0
            if (healthyChecks >= 2) {
                setFallbackLevel(0, "el principal volvi\u00f3")
                return@launch
            }
        }
    }

    /** Pide el trozo [chunk] a [peer]; al terminar libera el trozo y la carga del peer. */
    private fun CoroutineScope.launchPeerChunk(
        link: WebRtcEngine,
        peer: RemotePeer,
        plan: TrozoMapa,
        assembler: SegmentBuffer,
        chunk: Int,
        inFlight: ConcurrentHashMap<Int, String>,
        peerLoad: ConcurrentHashMap<String, Int>
    ) = launch {
        try {
            if (fetchChunkFromPeer(link, peer, plan, assembler, chunk)) {
                stats.chunksFromPeers += 1
            }
        } finally {
            // The two-argument remove clears the chunk only if this peer still owns it, leaving
            // any reassignment in place.
            inFlight.remove(chunk, peer.peerId)
            // The merge adds -1 to the peer's load, or inserts -1 if the peer had no entry.
            peerLoad.merge(peer.peerId, -1, Int::plus)
        }
    }

    /**
     * Pide el segmento completo a [peer], lo verifica por tamaño y sha256 y
     * reparte sus trozos; al terminar libera los trozos y el peer.
     */
    private fun CoroutineScope.launchPeerSegment(
        link: WebRtcEngine,
        peer: RemotePeer,
        segment: Int,
        plan: TrozoMapa,
        assembler: SegmentBuffer,
        chunks: List<Int>,
        busyPeers: ConcurrentHashMap<String, *>,
        inFlight: ConcurrentHashMap<Int, String>
    ) = launch {
        try {
            val start = System.currentTimeMillis()
            val bytes = link.requestSegment(peer.peerId, segment)
            // A null reply is recorded as 0 bytes and a failure, with its elapsed time.
            recordTransfer(peer.peerId, System.currentTimeMillis() - start, bytes?.size ?: 0, bytes != null)
            if (bytes != null) {
                // Both length and hash must match the plan. A null reply is neither counted as
                // corrupt nor reported.
                if (bytes.size == plan.sizeBytes && sha256Hex(bytes) == plan.sha256) {
                    creditPeer(peer, bytes.size)
                    for (i in 0 until plan.pieces.size) {
                        val offset = plan.pieceOffset(i)
                        // Each chunk is cut from the verified segment at its planned offset and
                        // length. It is announced only when putPiece returns true and sharing is
                        // on.
                        if (assembler.putPiece(i, bytes.copyOfRange(offset, offset + plan.pieceLength(i)))
                            && isSharingEnabled()
                        ) {
                            webRtcEngine?.broadcastChunkAck(segment, i)
                        }
                    }
                } else {
                    reportBadSegment(peer.peerId, segment)
                }
            }
        } finally {
            for (chunk in chunks) {
                inFlight.remove(chunk, peer.peerId)
            }
            busyPeers.remove(peer.peerId)
        }
    }

    /** Descarga [chunks] desde el lb; al terminar libera su marca "lb". */
    private fun CoroutineScope.launchLbChunks(
        plan: TrozoMapa,
        assembler: SegmentBuffer,
        chunks: List<Int>,
        inFlight: ConcurrentHashMap<Int, String>
    ) = launch {
        try {
            fetchFromLb(plan, assembler, chunks)
        } finally {
            for (chunk in chunks) {
                // Only chunks still marked "lb" are freed.
                inFlight.remove(chunk, "lb")
            }
        }
    }

    /** SHA-256 en hexadecimal. */
    fun sha256Hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * Every trailing slash is removed, so "x//" becomes "x" before a path is appended.
     */
    private fun serverBase(): String = AppConfig.serverUrl.trimEnd('/')

    private fun client(): OkHttpClient = AppConfig.httpClient()


    // Fetches one piece from the peer; however it ends, the piece's source and job entries are
    // cleared and the peer's active count goes down by one.
    private fun CoroutineScope.launchFetch(
        engine: WebRtcEngine,
        peer: RemotePeer,
        buffer: SegmentBuffer,
        request: SegmentFetchTask,
        pieceIndex: Int,
        pieceSources: ConcurrentHashMap<Int, String>,
        pieceJobs: ConcurrentHashMap<Int, Job>,
        activeByPeer: ConcurrentHashMap<String, Int>,
    ): Job = launch {
        try {
            fetchPiece(engine, peer, buffer, request, pieceIndex)
        } finally {
            // The two-argument remove clears the entry only while the piece still maps to this
            // peer, so a newer assignment to another peer survives.
            pieceSources.remove(pieceIndex, peer.peerId)
            pieceJobs.remove(pieceIndex)
            // With no entry for the peer, merge stores -1.
            activeByPeer.merge(peer.peerId, -1, Int::plus)
        }
    }

    // Orders peers by seed role, then by how busy they are, then by score and rank.
    private fun peerOrder(activeByPeer: ConcurrentHashMap<String, Int>): Comparator<RemotePeer> = compareBy(
        { it.role == "semilla" },
        { activeByPeer[it.peerId] ?: 0 },
        { peerScore(it.peerId) },
        { it.cerca },
    )

    // A peer can serve a piece when it is connected, holds the segment or that piece,
    // and is below two tries for the piece and two active transfers.
    private fun canServe(
        engine: WebRtcEngine,
        segmentIndex: Int,
        triesByPeerPiece: HashMap<String, Int>,
        activeByPeer: ConcurrentHashMap<String, Int>,
    ): (RemotePeer, Int) -> Boolean = { rp, piece ->
        engine.isChannelOpen(rp.peerId) &&
            (segmentIndex in rp.segments || piece in (rp.pieces[segmentIndex] ?: emptySet())) &&
            (triesByPeerPiece["${rp.peerId}:$piece"] ?: 0) < 2 &&
            (activeByPeer[rp.peerId] ?: 0) < 2
    }

    fun getMaxPeers(): Int = 6

    /** Abre la sesión del swarm: motor WebRTC y conexión al primer tracker de [servers]. */
    fun connect(context: Context, servers: List<String>, user: String, pass: String) {
        appContext = context.applicationContext
        credentials = user to pass
        primaryBases = servers
        fallbackLevel = 0
        hubUrl = servers.first()
        if (webRtcEngine == null) webRtcEngine = WebRtcEngine(context.applicationContext, this, getMaxPeers())
        connectSocket(hubUrl, hubPath, true)
    }

    fun disconnect() {
        joinJob?.cancel()
        hubSocket?.off()
        hubSocket?.disconnect()
        hubSocket = null
        credentials = null
        currentChannel = null
        webRtcEngine?.closeAllPeers()
        peerMap.clear()
        channelPeers.clear()
        stateFlow.value = P2PState()
    }

    /** Conecta (o reconecta con [force]) el socket del tracker y atiende la malla. */
    fun connectSocket(url: String, path: String, force: Boolean) {
        if (!force && hubSocket?.connected() == true) return
        if (credentials == null) return
        hubSocket?.off()
        hubSocket?.disconnect()
        val s = IO.socket(url, IO.Options().apply { this.path = path; reconnection = false; forceNew = true })
        hubSocket = s
        s.on(Socket.EVENT_CONNECT) {
            lbOnly = false
            stateFlow.update { it.copy(connected = true, myPeerId = s.id().orEmpty()) }
            currentChannel?.let { ch -> scope.launch { permissionFor(ch)?.let { joinP2P(ch, it, true) } } }
        }
        s.on(Socket.EVENT_DISCONNECT) {
            stateFlow.update { it.copy(connected = false, myPeerId = "") }
            if (hubSocket === s) scope.launch { reconnectLater() }
        }
        s.on(Socket.EVENT_CONNECT_ERROR) {
            if (hubSocket !== s) return@on
            lbOnly = true
            if (fallbackLevel + 1 < primaryBases.size) {
                setFallbackLevel(fallbackLevel + 1, "no responde ${UrlRedactor.redact(url)}")
            } else {
                scope.launch { reconnectLater() }
            }
        }
        s.on("malla:peers") { args -> (args.firstOrNull() as? JSONObject)?.let { updatePeers(it) } }
        s.on("malla:senal") { args ->
            val j = args.firstOrNull() as? JSONObject ?: return@on
            val de = j.optString("de")
            val datos = j.optJSONObject("datos") ?: return@on
            when (j.optString("tipo")) {
                "offer" -> webRtcEngine?.handleOffer(de, datos)
                "answer" -> webRtcEngine?.handleAnswer(de, datos)
                "candidate" -> webRtcEngine?.addRemoteCandidate(de, datos)
            }
        }
        s.on("malla:huella") { args ->
            val j = args.firstOrNull() as? JSONObject ?: return@on
            if (j.optString("canal") != currentChannel) return@on
            val seq = j.optInt("seq", -1)
            if (seq < 0) return@on
            huellas[seq] = Fingerprint(j.optString("sha256"), j.optInt("bytes"))
            huellas.keys.sorted().dropLast(60).forEach { huellas.remove(it) }
            j.optString("de").takeIf { it.isNotEmpty() }?.let { onAck(it, seq) }
        }
        s.connect()
    }

    /** Cambia al servidor [level] de la lista; fuera del principal vigila su regreso. */
    fun setFallbackLevel(level: Int, reason: String) {
        Log.w("P2PManager", "Tracker $level: $reason")
        fallbackLevel = level
        hubUrl = primaryBases.getOrElse(level) { hubUrl }
        connectSocket(hubUrl, hubPath, true)
        if (level > 0) watchPrimary()
    }

    /** Peers que el tracker anuncia en la malla del canal; a las semillas se les abre un canal WebRTC. */
    private fun updatePeers(j: JSONObject) {
        if (j.optString("canal") != currentChannel) return
        val arr = j.optJSONArray("peers") ?: return
        val mine = stateFlow.value.myPeerId
        val now = System.currentTimeMillis()
        val ids = HashSet<String>()
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            val id = p.optString("id")
            if (id.isEmpty() || id == mine) continue
            ids += id
            peerMap.compute(id) { _, old -> old?.copy(role = p.optString("papel"), lastSeen = now) ?: RemotePeer(id, emptySet(), p.optString("papel"), now) }
        }
        (peerMap.keys - ids).forEach { id ->
            peerMap.remove(id)
            webRtcEngine?.closePeer(id)
        }
        stateFlow.update { it.copy(peerCount = peerMap.size) }
        updateTopology()
    }

    /** Abre el canal WebRTC hacia cada semilla del canal que aún no lo tiene. */
    fun updateTopology() {
        val engine = webRtcEngine ?: return
        peerMap.values.filter { it.role == "semilla" && !engine.isChannelOpen(it.peerId) && it.peerId !in channelPeers }
            .take(getMaxPeers())
            .forEach { engine.connectTo(it.peerId) }
    }

    fun isReady(): Boolean = webRtcEngine != null && hubSocket?.connected() == true

    fun setOrigin(canal: String, base: String) {
        origins[canal] = base
    }

    /** Pasa al canal [canal]: olvida lo del anterior y se da de alta en su malla. */
    fun setChannel(canal: String) {
        if (currentChannel == canal) return
        currentChannel = canal
        huellas.clear()
        segmentBuffers.clear()
        segmentPlans.clear()
        excludedPeers.clear()
        peerMap.clear()
        webRtcEngine?.closeAllPeers()
        stats = Stats()
        noP2pAttempts = 0
        playStartedAt = System.currentTimeMillis()
        lastSegmentAt = 0L
        setMode(canal, ConnectionType.ESPERANDO)
        joinJob?.cancel()
        joinJob = scope.launch { keepChannelJoined(canal) }
    }

    fun switchChannel(canal: String) {
        currentChannel = null
        setChannel(canal)
    }

    fun setMode(channel: String, mode: ConnectionType) {
        channelModes[channel] = mode
        if (channel == currentChannel) stateFlow.update { it.copy(channelId = channel, modo = mode) }
    }

    /** Arranca el proxy local y, una sola vez, los ciclos de fondo. */
    @Synchronized
    fun start() {
        if (!proxy.isRunning()) proxy.start()
        if (loops?.isActive == true) return
        loops = scope.launch {
            launch { reportStats() }
            launch { watchPlayback() }
            launch { statsSyncLoop(this) }
            uploadLimiter.start(this, client(), currentHealthUrl, canAnnounce)
            if (uploadMeasuredAt == 0L && !measuringUpload) {
                measuringUpload = true
                measureUpload(stateFlow.value.myPeerId, networkType())
            }
        }
    }

    fun pause() {
        paused = true
        stats.paused++
    }

    fun resume() {
        paused = false
    }

    fun bufferTargetMs(): Long = 20_000L

    /** Credencial con la que la cuenta se da de alta en la malla del canal. */
    fun permissionFor(channel: String?): String? = credentials?.first?.takeIf { channel != null }

    fun isPermissionValid(token: String): Boolean = token == credentials?.first

    /** Se da de alta en la malla del canal; el tracker confirma que la cuenta puede usar P2P. */
    suspend fun joinP2P(channel: String, token: String, rejoin: Boolean): Boolean {
        val s = hubSocket?.takeIf { it.connected() } ?: return false
        val pass = credentials?.second ?: return false
        val datos = JSONObject().put("canal", channel).put("papel", "ayudante").put("usuario", token).put("clave", pass)
        val ack = withTimeoutOrNull(5000L) {
            suspendCancellableCoroutine<JSONObject?> { cont ->
                s.emit("malla:unirse", arrayOf<Any>(datos)) { args -> if (cont.isActive) cont.resume(args.firstOrNull() as? JSONObject) }
            }
        } ?: return false
        if (!ack.optBoolean("ok")) {
            stats.permissionFailures++
            withoutP2p = ack.optString("motivo")
            stateFlow.update { it.copy(sinP2p = withoutP2p) }
            setMode(channel, ConnectionType.DIRECTO)
            return false
        }
        if (!rejoin || channelModes[channel] == ConnectionType.ESPERANDO) setMode(channel, ConnectionType.P2P)
        return true
    }

    private fun onFirstJoin() {
        currentChannel?.let { CrashGuard.markSessionOpen(it) }
    }

    /** Espera hasta [timeoutMs] a que el canal tenga modo; devuelve el que haya. */
    fun waitChannelMode(canal: String, timeoutMs: Long): ConnectionType {
        val until = System.currentTimeMillis() + timeoutMs
        while (channelModes[canal] == ConnectionType.ESPERANDO && System.currentTimeMillis() < until) Thread.sleep(100L)
        return channelModes[canal] ?: ConnectionType.ESPERANDO
    }

    /** La lista del canal se pide al origen que dio el reproductor. */
    fun getHlsUrl(canal: String): String? = origins[canal]?.let { "$it/$canal.m3u8" }

    fun onHttpError(code: Int) {
        Log.w("P2PManager", "Lista del tracker: HTTP $code")
        stats.failures++
    }

    fun tieneHuella(seq: Int): Boolean = huellas.containsKey(seq)

    fun waitForSegments(seqs: List<Int>, timeoutMs: Long): Boolean {
        val until = System.currentTimeMillis() + timeoutMs
        while (seqs.none { tieneHuella(it) }) {
            if (System.currentTimeMillis() >= until) return false
            Thread.sleep(200L)
        }
        return true
    }

    /** Segmento [seq] del canal para el reproductor: de los peers o, si no, del LB. */
    fun fetchSegment(canal: String, seq: Int, timeoutMs: Long): ByteArray? {
        if (canal != currentChannel) return null
        val started = System.currentTimeMillis()
        val data = runBlocking { runCatching { timedFetchJob(timeoutMs, this@P2PManager, seq) }.getOrNull() }
        val now = System.currentTimeMillis()
        val s = stats
        s.requests++
        if (data == null) {
            s.lost++
            s.failures++
            stateFlow.update { it.copy(perdidos = s.lost) }
            return null
        }
        s.obtained++
        s.totalWaitMs += now - started
        s.maxWaitMs = maxOf(s.maxWaitMs, now - started)
        if (s.firstImageMs < 0L) s.firstImageMs = now - playStartedAt
        if (stallHandled) s.stallMs += now - lastSegmentAt
        lastSegmentAt = now
        stallHandled = false
        return data
    }

    /** Descarga en curso del segmento [seq], compartida por quien lo pida a la vez. */
    fun startFetch(seq: Int): Deferred<ByteArray?> = pendingRequests.computeIfAbsent(seq) {
        scope.async(start = CoroutineStart.LAZY) {
            try {
                ByteFetchJob(seq).run()
            } finally {
                pendingRequests.remove(seq)
            }
        }
    }

    /** Arma el segmento [seq] según su huella, pedazo a pedazo de los peers o del LB. */
    suspend fun fetchBytes(seq: Int): ByteArray? {
        val channel = currentChannel ?: return null
        val huella = huellas[seq] ?: return null
        segmentCache.getData(seq, huella.sha256)?.let { return it }
        val plan = segmentPlans[seq]?.takeIf { it.sha256 == huella.sha256 }
            ?: TrozoMapa(seq, "${origins[channel]}/$channel/seg_$seq.ts", huella.bytes, huella.sha256, huella.bytes, listOf(huella.sha256), 0L)
        segmentPlans[seq] = plan
        val startedAt = fetchStartedAt.getOrPut(seq) { System.currentTimeMillis() }
        return coroutineScope {
            val task = SegmentFetchTask(seq, plan, startedAt, 12_000L, channel, startedAt + control.startupWaitMs)
            task.scope = this
            task.run()
        }
    }

    fun isSegmentAllowed(seq: Int, startedAt: Long, budgetMs: Long): Boolean =
        huellas.containsKey(seq) && System.currentTimeMillis() - startedAt < budgetMs

    /** Al LB se va si ningún peer abierto tiene el segmento o si tardan más que el rescate. */
    fun isLbAllowed(seq: Int): Boolean {
        if (origin == null) return false
        val engine = webRtcEngine
        val inPeers = peerMap.values.any { seq in it.segments && engine?.isChannelOpen(it.peerId) == true }
        return !inPeers || System.currentTimeMillis() - (fetchStartedAt[seq] ?: 0L) > control.rescueAfterMs
    }

    fun isWaitingForLb(): Boolean = lbPending.get() > 0

    fun clearSegment(seq: Int) {
        segmentBuffers.remove(seq)
        segmentPlans.remove(seq)
    }

    fun storeSegment(seq: Int, bytes: ByteArray, sha256: String) {
        segmentCache.put(seq, bytes, sha256)
        clearSegment(seq)
        if (isSharingEnabled()) webRtcEngine?.broadcastAck(seq)
    }

    fun ownSegments(): List<Int> = segmentCache.getKeys()

    /** Pide al LB los pedazos [pieces] (de corrido) y libera su marca "lb" al terminar. */
    internal suspend fun fetchFromLb(
        plan: TrozoMapa,
        buffer: SegmentBuffer,
        pieces: List<Int>,
        inFlight: ConcurrentHashMap<Int, String>? = null,
    ) {
        lbPending.incrementAndGet()
        try {
            val range = (pieces.min()..pieces.max()).toList()
            val total = Ref.IntRef()
            val start = System.currentTimeMillis()
            val call = lbClient.newCall(Request.Builder().url(plan.uri).build())
            val ok = withContext(Dispatchers.IO) {
                fetchOriginJob(call, plan.pieceOffset(range.first()), SegmentReceiver(range, plan, total, buffer))
            }
            val ms = (System.currentTimeMillis() - start).coerceAtLeast(1L)
            if (ok && total.element > 0) {
                lbLatency = ms
                lbMbps = total.element * 8.0 / ms / 1000.0
            } else {
                bolivaFailures++
                stats.originFailures++
            }
        } finally {
            lbPending.decrementAndGet()
            inFlight?.let { marks -> pieces.forEach { marks.remove(it, "lb") } }
        }
    }

    fun lbLatencyMs(): Long = lbLatency

    /** Pide a [peer] el pedazo [chunk] (o el segmento entero si es de un solo pedazo) y lo verifica. */
    internal suspend fun fetchChunkFromPeer(link: WebRtcEngine, peer: RemotePeer, plan: TrozoMapa, assembler: SegmentBuffer, chunk: Int): Boolean {
        val start = System.currentTimeMillis()
        val bytes = if (plan.pieces.size == 1) link.requestSegment(peer.peerId, plan.sequence)
            else link.requestChunk(peer.peerId, plan.sequence, chunk)
        recordTransfer(peer.peerId, System.currentTimeMillis() - start, bytes?.size ?: 0, bytes != null)
        if (bytes == null) return false
        if (sha256Hex(bytes) != plan.pieces[chunk]) {
            reportBadSegment(peer.peerId, plan.sequence)
            return false
        }
        if (!assembler.putPiece(chunk, bytes)) return false
        creditPeer(peer, bytes.size)
        if (plan.pieces.size > 1 && isSharingEnabled()) link.broadcastChunkAck(plan.sequence, chunk)
        return true
    }

    internal suspend fun fetchPiece(engine: WebRtcEngine, peer: RemotePeer, buffer: SegmentBuffer, request: SegmentFetchTask, pieceIndex: Int): Boolean =
        fetchChunkFromPeer(engine, peer, buffer.manifest, buffer, pieceIndex)

    internal suspend fun requestPiece(
        engine: WebRtcEngine, peer: RemotePeer, segment: TrozoMapa, buffer: SegmentBuffer, index: Int,
        assignments: ConcurrentHashMap<Int, String>, assignTimes: ConcurrentHashMap<Int, Long>, peerLoad: ConcurrentHashMap<String, Int>,
    ) {
        try {
            fetchChunkFromPeer(engine, peer, segment, buffer, index)
        } finally {
            if (assignments.remove(index, peer.peerId)) assignTimes.remove(index)
            peerLoad.merge(peer.peerId, -1, Int::plus)
        }
    }

    internal suspend fun requestFallbackPiece(
        engine: WebRtcEngine, peer: RemotePeer, segment: TrozoMapa, buffer: SegmentBuffer, index: Int,
        fallbackAssignments: ConcurrentHashMap<Int, String>, peerLoad: ConcurrentHashMap<String, Int>,
    ) {
        try {
            if (fetchChunkFromPeer(engine, peer, segment, buffer, index)) stats.racesWon++
        } finally {
            fallbackAssignments.remove(index, peer.peerId)
            peerLoad.merge(peer.peerId, -1, Int::plus)
        }
    }

    internal suspend fun requestPieces(
        engine: WebRtcEngine, peer: RemotePeer, segmentIndex: Int, segment: TrozoMapa, buffer: SegmentBuffer,
        indices: List<Int>, peerLoad: ConcurrentHashMap<String, Int>, assignments: ConcurrentHashMap<Int, String>,
    ) {
        try {
            for (index in indices) {
                if (!fetchChunkFromPeer(engine, peer, segment, buffer, index)) break
            }
        } finally {
            indices.forEach { assignments.remove(it, peer.peerId) }
            peerLoad.merge(peer.peerId, -1, Int::plus)
        }
    }

    fun recordTransfer(peerId: String, ms: Long, bytes: Int, ok: Boolean) {
        if (ok) {
            peerFailures.remove(peerId)
            peerLatency.merge(peerId, ms) { old, new -> (old * 3 + new) / 4 }
        } else {
            peerFailures.merge(peerId, 1, Int::plus)
        }
    }

    fun peerScore(peerId: String): Int = peerFailures[peerId] ?: 0

    fun isPeerBlocked(peerId: String): Boolean = peerScore(peerId) >= 3

    fun peerLatencyEstimate(peerId: String): Long = peerLatency[peerId] ?: 500L

    fun creditPeer(peer: RemotePeer, bytes: Int) {
        if (peer.role == "semilla") stats.fromSeed++ else stats.fromHelper++
        stats.p2pBytes += bytes
        if (webRtcEngine?.getRoute(peer.peerId) == "turn") stats.turnBytes += bytes
        sourcePeer = peer.peerId
    }

    fun reportBadSegment(peerId: String, seq: Int) {
        Log.w("P2PManager", "Seg $seq de ${peerId.take(8)} no cuadra con su huella: se deja de pedirle")
        stats.badSha++
        excludedPeers += peerId
    }

    fun isSharingEnabled(): Boolean = credentials != null && !paused

    fun isSource(): Boolean = false

    fun computeUploadCap(): Double {
        val cap = uploadMbps * uploadLimiter.qualityFactor
        return if (uploadCapMbps > 0.0) minOf(cap, uploadCapMbps) else cap
    }

    /** Velocidad de subida a los peers desde la última vez que se preguntó. */
    @Synchronized
    fun currentUploadMbps(): Double {
        val now = System.currentTimeMillis()
        val bytes = uploadedBytes.get()
        val mbps = if (lastRateAt > 0L && now > lastRateAt) (bytes - uploadedAtLastRate) * 8.0 / (now - lastRateAt) / 1000.0 else 0.0
        lastRateAt = now
        uploadedAtLastRate = bytes
        return mbps
    }

    fun networkType(): String = networkTypeOf(appContext)

    fun round1(value: Double): Double = Math.round(value * 10.0) / 10.0

    fun wrapPayload(data: JSONObject): JSONObject = data.put("canal", currentChannel ?: "")

    fun publishStatus() {
        val s = stats
        stateFlow.update {
            it.copy(
                peerCount = peerMap.size,
                webrtcPeers = channelPeers.size,
                segmentsFromPeers = s.fromSeed + s.fromHelper,
                segmentsSharedToPeers = s.served,
                perdidos = s.lost,
            )
        }
    }

    /** Sin imagen o sin P2P útil: el canal pasa a directo. */
    fun fallBack(reason: String) {
        val channel = currentChannel ?: return
        Log.w("P2PManager", "Canal $channel sin P2P: $reason")
        withoutP2p = reason
        stateFlow.update { it.copy(sinP2p = reason) }
        setMode(channel, ConnectionType.DIRECTO)
    }

    fun onStall(now: Long) {
        stats.stalls++
        Log.w("P2PManager", "Canal $currentChannel sin segmentos hace ${(now - lastSegmentAt) / 1000} s")
        updateTopology()
    }

    fun finishReset(resumeBurstAt: Long, resumeFailures: Int, purgePendingRequests: Boolean) {
        lastBurstAt = resumeBurstAt
        bolivaFailures = resumeFailures
        if (purgePendingRequests) pendingRequests.values.forEach { it.cancel() }
        connectSocket(hubUrl, hubPath, true)
    }

    fun statsMap(): Map<String, Any?> {
        val s = stats
        return mapOf(
            "modo" to stateFlow.value.modo.name,
            "peers" to channelPeers.size,
            "obtenidos" to s.obtained,
            "perdidos" to s.lost,
            "deSemilla" to s.fromSeed,
            "deAyudante" to s.fromHelper,
            "deLb" to s.fromLb,
            "shaMal" to s.badSha,
            "cortes" to s.stalls,
        )
    }

    private fun signal(peerId: String, tipo: String, datos: JSONObject) {
        hubSocket?.emit("malla:senal", JSONObject().put("para", peerId).put("tipo", tipo).put("datos", datos))
    }

    override fun sendOffer(peerId: String, offer: JSONObject) = signal(peerId, "offer", offer)

    override fun sendAnswer(peerId: String, answer: JSONObject) = signal(peerId, "answer", answer)

    override fun sendIceCandidate(peerId: String, candidate: JSONObject) = signal(peerId, "candidate", candidate)

    override fun onPeerReady(peerId: String) {
        channelPeers += peerId
        stateFlow.update { it.copy(webrtcPeers = channelPeers.size) }
    }

    override fun onPeerClosed(peerId: String) {
        channelPeers -= peerId
        stateFlow.update { it.copy(webrtcPeers = channelPeers.size) }
    }

    override fun getSegment(seq: Int): ByteArray? = if (isSharingEnabled()) segmentCache.getData(seq, "") else null

    override fun getChunk(seq: Int, p: Int): ByteArray? = if (isSharingEnabled()) segmentBuffers[seq]?.getPiece(p) else null

    override fun onSegmentSent(bytes: Int) {
        stats.served++
        stats.servedBytes += bytes
        uploadedBytes.addAndGet(bytes.toLong())
    }

    override fun onChunkSent(bytes: Int) = onSegmentSent(bytes)

    override fun onAck(peerId: String, seq: Int) {
        peerMap.compute(peerId, PeerSegmentRecorder(peerId, System.currentTimeMillis(), seq))
    }

    override fun onChunkAck(peerId: String, seq: Int, p: Int) {
        peerMap.compute(peerId, PeerPieceRecorder(peerId, System.currentTimeMillis(), seq, p))
    }

    override fun canSend(bytes: Int): Boolean = isSharingEnabled()

    override fun onRouteUpdated(peerId: String, route: String) {
        Log.d("P2PManager", "Ruta con ${peerId.take(8)}: $route")
    }
}
