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

import android.util.Log
import config.AppConfig
import java.security.MessageDigest
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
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
                stateFlow.update { it.copy(uploadCapMbps = computeUploadCap()) }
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
        peerInfo.clear()
        engine?.reset()
        channelPeers.clear()
        stateFlow.update { it.copy(currentChannel = "", peersOnChannel = 0) }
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
                setMode(channel, ChannelMode.DIRECTO)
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
                if (currentChannel != null && channelModes[currentChannel] == ChannelMode.P2P) {
                    // The stats, the engine and a copy of the peer list are taken once, so every
                    // field in this report comes from the same references.
                    val counters = stats
                    val meshEngine = engine
                    val peers = channelPeers.toList()
                    val json = JSONObject()
                    json.put("tipo", "app")
                    json.put("version", version)
                    json.put("red", networkType())
                    json.put("comparte", if (isSharing()) 1 else 0)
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
                    json.put("factorSubida", round1(uploadLimiter.factor))
                    json.put("rttMs", uploadLimiter.rttMs)
                    json.put("peers", peers.size)
                    // A null engine makes this count zero.
                    json.put("peersTurn", peers.count { meshEngine?.connectionType(it) == "turn" })
                    json.put("peersMismoOperador", peers.count {
                        val info = peerInfo[it]
                        // Peers with no info entry are not counted.
                        info != null && info.operatorDistance <= 3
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
                    json.put("caidas", round1(ConnectionWatcher.dropRate()))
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
            if (channel != null && !lbOnly && channelModes[channel] == ChannelMode.P2P) {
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
    private fun rankPeers(peers: List<PeerInfo>): List<PeerInfo> =
        peers.sortedWith(compareBy({ it.role == "semilla" }, { peerScore(it.peerId) }, { it.latency }))

    /** Si a los 10 s el servidor no confirmó el registro en [channel], se vuelve a registrar. */
    private fun retryRegistrationIfUnacked(channel: String) = scope.launch {
        delay(10_000L)
        // An empty registeredAs means no ack has arrived. The channel check skips the retry if the
        // channel changed during the 10 s.
        if (currentChannel == channel && signalingState.value.registeredAs.isEmpty()) {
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
        link: MeshClient,
        peer: PeerInfo,
        plan: SegmentPlan,
        assembler: SegmentAssembler,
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
        link: MeshClient,
        peer: PeerInfo,
        segment: Int,
        plan: SegmentPlan,
        assembler: SegmentAssembler,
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
                        // length. It is announced only when putSegment returns true and sharing is
                        // on.
                        if (assembler.putSegment(i, bytes.copyOfRange(offset, offset + plan.pieceLength(i)))
                            && isSharingEnabled()
                        ) {
                            mesh?.announceChunk(segment, i)
                        }
                    }
                } else {
                    stats.corruptSegments += 1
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
        plan: SegmentPlan,
        assembler: SegmentAssembler,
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
    private fun serverBase(): String = AppConfig.instance.serverUrl.trimEnd('/')

    private fun client(): OkHttpClient = AppConfig.instance.steamOkHttpClient()


    // Fetches one piece from the peer; however it ends, the piece's source and job entries are
    // cleared and the peer's active count goes down by one.
    private fun CoroutineScope.launchFetch(
        engine: WebRtcEngine,
        peer: RemotePeer,
        buffer: SegmentBuffer,
        request: PendingRequest,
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
        engine.isConnected(rp.peerId) &&
            (segmentIndex in rp.segments || piece in (rp.pieces[segmentIndex] ?: emptySet())) &&
            (triesByPeerPiece["${rp.peerId}:$piece"] ?: 0) < 2 &&
            (activeByPeer[rp.peerId] ?: 0) < 2
    }
}
