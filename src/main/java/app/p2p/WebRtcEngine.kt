/*
 * Runs one WebRTC data channel per remote peer, up to maxPeers, with offers, answers and ICE
 * candidates exchanged through the SignalingChannel. Requests for a whole segment or for one part
 * of it go out as JSON text. Replies come back as binary packets of at most 16,384 bytes of data
 * behind a big-endian header. Each reply is rebuilt under a request key "peerId:seq" or
 * "peerId:seq:p" and handed through a CompletableDeferred to the suspended requester. The same
 * channel serves the remote side's requests with bytes from the SignalingChannel, and carries
 * acks, nacks and a hello that announces the protocol version. Per-peer state sits in concurrent
 * maps keyed by the peer id or by that id plus ":", and closePeer clears them before closing the
 * native objects on one daemon executor thread.
 */
package app.p2p

import android.content.Context
import android.util.Log
import config.AppConfig
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * maxPeers limits the size of connections; connectTo and handleOffer both check it before they
 * create a new PeerConnection.
 */
@Suppress("ComplexMethod", "TooManyFunctions", "LargeClass")
class WebRtcEngine(
    context: Context,
    private val signaling: SignalingChannel,
    private val maxPeers: Int,
) {
    companion object {
        /**
         * Label of the channel this side creates in connectTo; channels delivered through
         * onDataChannel are accepted without checking their label.
         */
        private val DATA_CHANNEL_LABEL = AppConfig.dataChannelLabel()
        
        /**
         * Daemon thread for the executor, so a pending close or dispose does not keep the process
         * alive.
         */
        private fun newDaemonThread(runnable: Runnable): Thread {
            return Thread(runnable, "webrtc-liberador").apply { isDaemon = true }
        }

        /**
         * Rebuilt for every PeerConnection, so each one asks for fresh TURN credentials. STUN
         * entries carry no credentials, and every TURN url shares one username and password. When
         * getFreshCredentials returns null, only the STUN servers are used.
         */
        private fun buildIceServers(): List<PeerConnection.IceServer> {
            val servers = mutableListOf<PeerConnection.IceServer>()
            TurnCredentialsStore.stunServers.mapTo(servers) {
                PeerConnection.IceServer.builder(it).createIceServer()
            }
            TurnCredentialsStore.getFreshCredentials()?.let { credentials ->
                credentials.urls.mapTo(servers) { url ->
                    PeerConnection.IceServer.builder(url)
                        .setUsername(credentials.usuario)
                        .setPassword(credentials.clave)
                        .createIceServer()
                }
            }
            return servers
        }
    }
    
    private val tag = "WebRtcEngine"
    /**
     * Single thread, so closeResources calls and the final factory.dispose run one at a time in
     * submission order; in shutdown the dispose is queued after the closes queued by
     * closeAllPeers.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(::newDaemonThread)
    /**
     * Holds one PeerConnection per remote id; its size is what maxPeers is compared against.
     */
    private val connections = ConcurrentHashMap<String, PeerConnection>()
    /**
     * Channel used for each peer. It is either the one created in connectTo or the one received in
     * onDataChannel, and the later one overwrites the earlier.
     */
    private val dataChannels = ConcurrentHashMap<String, DataChannel>()
    /**
     * Keys are "peerId:seq" for segment requests and "peerId:seq:p" for chunk requests; closePeer
     * finds a peer's entries by the "peerId:" prefix.
     */
    private val pendingResponses = ConcurrentHashMap<String, CompletableDeferred<ByteArray>>()
    /**
     * Remote candidates that arrived before the remote description was set. handleOffer and
     * handleAnswer apply them once setRemoteDescription succeeds, and addRemoteCandidate caps each
     * list at 128.
     */
    private val pendingCandidates = ConcurrentHashMap<String, CopyOnWriteArrayList<IceCandidate>>()
    /**
     * Partial reassembly state per request key, created only for replies split into more than one
     * packet.
     */
    private val packetBuffers = ConcurrentHashMap<String, PacketBuffer>()
    /**
     * Last activity time in ms per request key. It is set when the request is sent and refreshed
     * by each arriving packet, and awaitResponse uses it for its 3 s idle limit.
     */
    private val lastSeen = ConcurrentHashMap<String, Long>()
    private val routes = ConcurrentHashMap<String, String>()
    // Versión anunciada por cada peer (1 = unidifusión llana; >=2 = unidifusión
    // por trozos).
    private val peerVersions = ConcurrentHashMap<String, Int>()

    private val factory: PeerConnectionFactory
    
    /**
     * PeerConnectionFactory.initialize must run before the builder creates the factory.
     */
    init {
        val options = PeerConnectionFactory.InitializationOptions.builder(context)
            .setEnableInternalTracer(false)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(options)
        factory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .createPeerConnectionFactory()
    }

    /**
     * Cancelling the pending deferreds wakes every coroutine suspended in awaitResponse, which
     * then returns null. The factory dispose is queued on the executor behind the peer closes, and
     * only then is the executor shut down.
     */
    fun shutdown() {
        closeAllPeers()
        pendingResponses.values.forEach { it.cancel() }
        pendingResponses.clear()
        pendingCandidates.clear()
        packetBuffers.clear()
        lastSeen.clear()
        routes.clear()
        peerVersions.clear()
        executor.execute {
            runCatching { factory.dispose() }
                .onFailure { Log.w(tag, "No se pudo liberar la fábrica WebRTC: ${it.message}") }
        }
        executor.shutdown()
    }

    /**
     * Caller side of the handshake; returns silently if the peer already has a connection or the
     * cap is reached.
     */
    fun connectTo(remoteId: String) {
        if (connections.containsKey(remoteId)) return
        if (connections.size >= maxPeers) {
            Log.d(tag, "Límite de $maxPeers conexiones alcanzado, ignorando ${remoteId.take(8)}")
            return
        }

        val pc = createPeerConnection(remoteId) ?: run {
            Log.e(tag, "No se pudo crear PeerConnection con $remoteId")
            return
        }
        connections[remoteId] = pc

        // Ordered delivery, with maxRetransmits left at -1 so no retransmit limit is set.
        val dataInit = DataChannel.Init().apply { ordered = true; maxRetransmits = -1 }
        // The channel is created before createOffer so that the offer describes it.
        val dc = pc.createDataChannel(DATA_CHANNEL_LABEL, dataInit)
        if (dc != null) {
            dataChannels[remoteId] = dc
            dc.registerObserver(DataChannelObserver(remoteId, dc))
            // A new channel is normally not open yet; in that case
            // DataChannelObserver.onStateChange sends the handshake when the channel reaches OPEN.
            sendHandshakeIfOpen(remoteId, dc)
        }

        // The offer goes to signaling right after setLocalDescription is called, without waiting
        // for that call's success callback.
        pc.createOffer(createSdpObserver(
            onCreateSuccess = { sdp ->
                pc.setLocalDescription(createSdpObserver(
                    onFailure = { err -> Log.e(tag, "setLocalDesc error[$remoteId]: $err") }
                ), sdp)
                signaling.sendOffer(remoteId, sessionToJson(sdp))
                Log.d(tag, "Offer enviado a ${remoteId.take(8)}")
            },
            onFailure = { err -> Log.e(tag, "createOffer error[$remoteId]: $err") }
        ), MediaConstraints())
    }

    /**
     * Answering side. The cap applies only to unknown peers, so a new offer from a connected peer
     * is still processed; if createPeerConnection fails, the return on the next check ends the
     * call.
     */
    fun handleOffer(fromId: String, offerJson: JSONObject) {
        if (!connections.containsKey(fromId) && connections.size >= maxPeers) {
            Log.d(tag, "Límite de $maxPeers alcanzado, rechazando offer de ${fromId.take(8)}")
            return
        }
        if (!connections.containsKey(fromId)) {
            createPeerConnection(fromId)?.let { connections[fromId] = it }
        }
        val pc = connections[fromId] ?: return
        val sdp = SessionDescription(
            SessionDescription.Type.fromCanonicalForm(offerJson.optString("type")),
            offerJson.optString("sdp")
        )

        // Candidates buffered before this point are added only once the remote offer is set, and
        // the answer is created after that.
        pc.setRemoteDescription(createSdpObserver(
            onSetSuccess = {
                pendingCandidates.remove(fromId)?.forEach { pc.addIceCandidate(it) }
                pc.createAnswer(createSdpObserver(
                    onCreateSuccess = { answer ->
                        pc.setLocalDescription(createEmptySdpObserver(), answer)
                        signaling.sendAnswer(fromId, sessionToJson(answer))
                        Log.d(tag, "Answer enviado a ${fromId.take(8)}")
                    },
                    onFailure = { err -> Log.e(tag, "createAnswer error[$fromId]: $err") }
                ), MediaConstraints())
            },
            onFailure = { err -> Log.e(tag, "setRemoteOffer error[$fromId]: $err") }
        ), sdp)
    }

    /**
     * Answers from peers without a connection are ignored; once the answer is set, the buffered
     * candidates are applied.
     */
    fun handleAnswer(fromId: String, answerJson: JSONObject) {
        val pc = connections[fromId] ?: return
        val sdp = SessionDescription(
            SessionDescription.Type.fromCanonicalForm(answerJson.optString("type")),
            answerJson.optString("sdp")
        )
        pc.setRemoteDescription(createSdpObserver(
            onSetSuccess = {
                pendingCandidates.remove(fromId)?.forEach { pc.addIceCandidate(it) }
            }
        ), sdp)
    }

    /**
     * Missing JSON fields become "" or 0. A candidate from a peer with no connection is dropped,
     * and one that arrives before the remote description waits in pendingCandidates.
     */
    fun addRemoteCandidate(fromId: String, candidateJson: JSONObject) {
        val candidate = IceCandidate(
            candidateJson.optString("sdpMid"),
            candidateJson.optInt("sdpMLineIndex"),
            candidateJson.optString("candidate")
        )
        val pc = connections[fromId]
        when {
            pc != null && pc.remoteDescription != null -> pc.addIceCandidate(candidate)
            pc != null -> {
                val buffer = pendingCandidates.getOrPut(fromId) { CopyOnWriteArrayList() }
                if (buffer.size < 128) buffer.add(candidate)
            }
        }
    }

    /**
     * Returns false when no channel exists, when it is not OPEN, when state() throws, or when send
     * throws or reports failure. The text goes out as non-binary, so the receiver handles it in
     * handleTextMessage.
     */
    fun sendText(peerId: String, texto: String): Boolean {
        val dc = dataChannels[peerId] ?: return false
        if (runCatching { dc.state() }.getOrNull() != DataChannel.State.OPEN) return false

        val bytes = texto.toByteArray(Charsets.UTF_8)
        val buffer = DataChannel.Buffer(ByteBuffer.wrap(bytes), false)
        return runCatching { dc.send(buffer) }.getOrDefault(false)
    }

    /**
     * Null until a stats poll has classified the route.
     */
    fun getRoute(peerId: String): String? = routes[peerId]

    /** True si el peer remoto anunció capacidad de unidifusión fraccionada. */
    fun supportsChunkedProtocol(peerId: String): Boolean = (peerVersions[peerId] ?: 1) >= 2

    /** True mientras hay un pedido sin respuesta a ese peer. */
    fun isPeerBusy(peerId: String): Boolean = pendingResponses.keys.any { it.startsWith("$peerId:") }

    /**
     * False when no channel is registered for the peer.
     */
    fun isChannelOpen(peerId: String): Boolean {
        return dataChannels[peerId]?.state() == DataChannel.State.OPEN
    }

    /**
     * The key must match what handleIncoming builds from a packet whose flag bit is clear, so
     * onChunk finds this request. Returns null on timeout, send failure or nack.
     */
    suspend fun requestSegment(peerId: String, seq: Int): ByteArray? {
        val key = "$peerId:$seq"
        return awaitResponse(
            peerId,
            key,
            """{"type":"${AppConfig.segmentRequestType()}","seq":$seq}"""
        )
    }

    /**
     * The key includes p and matches packets with the flag bit set; for example seq 7, p 3 from
     * peer "a" gives "a:7:3".
     */
    suspend fun requestChunk(peerId: String, seq: Int, p: Int): ByteArray? {
        val key = "$peerId:$seq:$p"
        return awaitResponse(
            peerId,
            key,
            """{"type":"${AppConfig.chunkRequestType()}","seq":$seq,"p":$p}"""
        )
    }

    /** Anuncia una confirmación (segmento completo) por cada canal abierto. */
    fun broadcastAck(seq: Int) {
        if (dataChannels.isEmpty()) return
        val payload = """{"type":"${AppConfig.ackType()}","seq":$seq}""".toByteArray(Charsets.UTF_8)
        // Channels that are not open are skipped, and send failures are ignored; a new ByteBuffer
        // is wrapped over the shared bytes for each send.
        dataChannels.forEach { (_, dc) ->
            if (dc.state() == DataChannel.State.OPEN) {
                runCatching { dc.send(DataChannel.Buffer(ByteBuffer.wrap(payload), false)) }
            }
        }
    }

    /** Anuncia una confirmación por trozo a todos los pares. */
    fun broadcastChunkAck(seq: Int, p: Int) {
        val payload = """{"type":"${AppConfig.chunkAckType()}","seq":$seq,"p":$p}"""
        // sendText skips channels that are not open.
        dataChannels.keys.forEach { peerId -> sendText(peerId, payload) }
    }

    fun closeAllPeers() {
        // The keys are copied to a list first because closePeer removes entries from connections.
        connections.keys.toList().forEach { closePeer(it) }
    }

    fun closePeer(peerId: String) {
        // The trailing colon keeps peer "ab" from matching keys of peer "abc", whose keys start
        // with "abc:".
        val prefix = "$peerId:"
        pendingResponses.entries.filter { it.key.startsWith(prefix) }.forEach { entry ->
            entry.value.cancel()
            pendingResponses.remove(entry.key)
        }
        pendingCandidates.remove(peerId)
        packetBuffers.keys.filter { it.startsWith(prefix) }.forEach { packetBuffers.remove(it) }
        lastSeen.keys.filter { it.startsWith(prefix) }.forEach { lastSeen.remove(it) }
        routes.remove(peerId)
        peerVersions.remove(peerId)

        // The entries are removed from the maps before closing, so other threads no longer find
        // this channel or connection.
        val dc = dataChannels.remove(peerId)
        val pc = connections.remove(peerId)
        // When the close on the executor triggers onConnectionChange(CLOSED), closePeer runs
        // again; both maps are then empty, and this return prevents a second close.
        if (dc == null && pc == null) return
        // Native close and dispose run on the executor thread, in order with other closes and the
        // factory dispose.
        executor.execute { closeResources(dc, pc) }
    }

    /**
     * Uses unified-plan SDP with RTCP mux required. Returns null if the factory fails, and the
     * observer keeps peerId for all its callbacks.
     */
    private fun createPeerConnection(peerId: String): PeerConnection? {
        val servers = buildIceServers()
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.BALANCED
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }

        return factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // Uses the same three keys that addRemoteCandidate reads on the other side.
                signaling.sendIceCandidate(peerId, JSONObject().apply {
                    put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                    put("candidate", candidate.sdp)
                })
            }
            override fun onDataChannel(dc: DataChannel) {
                Log.d(tag, "DataChannel recibido de ${peerId.take(8)}")
                // A channel opened by the remote side replaces any channel stored for this peer.
                dataChannels[peerId] = dc
                dc.registerObserver(DataChannelObserver(peerId, dc))
                sendHandshakeIfOpen(peerId, dc)
            }
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
                Log.d(tag, "PC[$peerId] state: $state")
                // FAILED or CLOSED triggers full cleanup. An exception from closePeer is logged so
                // that it does not escape into the WebRTC callback.
                if (state == PeerConnection.PeerConnectionState.FAILED ||
                    state == PeerConnection.PeerConnectionState.CLOSED
                ) {
                    try {
                        closePeer(peerId)
                    } catch (e: Exception) {
                        Log.e(tag, "Error cerrando PC[$peerId]: ${e.message}")
                    }
                }
            }
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {
                Log.d(tag, "PC[$peerId] signaling: $state")
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                Log.d(tag, "PC[$peerId] ICE conn: $state")
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
                Log.d(tag, "PC[$peerId] ICE gather: $state")
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
        })
    }

    /**
     * One observer per channel, bound to the peer id it serves.
     */
    private inner class DataChannelObserver(
        private val remoteId: String,
        private val channel: DataChannel,
    ) : DataChannel.Observer {
        override fun onMessage(buffer: DataChannel.Buffer) = handleIncoming(remoteId, buffer)

        override fun onStateChange() {
            val state = channel.state()
            Log.d(tag, "DC[${remoteId.take(8)}] → $state")
            when (state) {
                // Both the creating and the receiving side reach this on OPEN, so each side sends
                // its own hello.
                DataChannel.State.OPEN -> sendHandshake(remoteId)
                // Only reports the closure to signaling; the local maps are cleared only when
                // closePeer runs.
                DataChannel.State.CLOSING, DataChannel.State.CLOSED -> signaling.onPeerClosed(remoteId)
                else -> Unit
            }
        }

        override fun onBufferedAmountChange(amount: Long) = Unit
    }

    /**
     * Two binary layouts, with big-endian ints. A whole segment is [seq][idx][total] plus data, 12
     * bytes of header. A chunk is [seq | 0x80000000][p][idx][total] plus data, 16 bytes of header.
     * For example, seq 5 with p 2 arrives as first = 0x80000005 and is filed under "peer:5:2".
     * Shorter packets are dropped.
     */
    private fun handleIncoming(peerId: String, buffer: DataChannel.Buffer) {
        if (buffer.binary) {
            val bytes = ByteArray(buffer.data.remaining())
            buffer.data.get(bytes)
            // Paquete binario. El bit alto del primer entero marca un trozo
            // fraccionado; en otro caso es un segmento completo (cabecera de 12 B).
            if (bytes.size < 12) return
            val first = readInt(bytes, 0)
            if (first and Int.MIN_VALUE != 0) {
                if (bytes.size < 16) return
                // Clears the flag bit to recover the sequence number.
                val baseSeq = first and 0x7FFFFFFF
                val p = readInt(bytes, 4)
                val idx = readInt(bytes, 8)
                val total = readInt(bytes, 12)
                onChunk("$peerId:$baseSeq:$p", idx, total, bytes.copyOfRange(16, bytes.size))
            } else {
                val seq = first
                val idx = readInt(bytes, 4)
                val total = readInt(bytes, 8)
                onChunk("$peerId:$seq", idx, total, bytes.copyOfRange(12, bytes.size))
            }
        } else {
            handleTextMessage(peerId, buffer)
        }
    }

    /**
     * Dispatches on "type". Unknown types are ignored, and malformed JSON or a failing signaling
     * call is only logged.
     */
    private fun handleTextMessage(peerId: String, buffer: DataChannel.Buffer) {
        val text = Charsets.UTF_8.decode(buffer.data).toString()
        try {
            val json = JSONObject(text)
            when (json.optString("type")) {
                AppConfig.segmentRequestType() -> {
                    // optInt defaults to 0 here, so a request without seq asks for segment 0.
                    val seq = json.optInt("seq")
                    val fileBytes = signaling.getSegment(seq)
                    if (fileBytes == null) {
                        sendNack(peerId, seq)
                        return
                    }
                    // Data that is empty, a full send queue, a refusal from canSend or a failed
                    // send all lead to a nack, which lets the requester stop waiting.
                    val ok = sendIfReady(peerId, fileBytes) { dc ->
                        sendChunked(dc, fileBytes, seq, -1)
                    }
                    if (ok) {
                        signaling.onSegmentSent(fileBytes.size)
                        Log.d(tag, "Seg $seq enviado a ${peerId.take(8)} (${fileBytes.size}B en trozos)")
                    } else {
                        sendNack(peerId, seq)
                    }
                }
                AppConfig.chunkRequestType() -> {
                    // Defaults of -1 make requests without seq or p fail the check below, so they
                    // are ignored.
                    val seq = json.optInt("seq", -1)
                    val p = json.optInt("p", -1)
                    if (seq < 0 || p < 0) return
                    val chunkBytes = signaling.getChunk(seq, p)
                    if (chunkBytes == null) {
                        sendChunkNack(peerId, seq, p)
                        return
                    }
                    val ok = sendIfReady(peerId, chunkBytes) { dc ->
                        sendChunked(dc, chunkBytes, seq, p)
                    }
                    if (ok) {
                        signaling.onChunkSent(chunkBytes.size)
                    } else {
                        sendChunkNack(peerId, seq, p)
                    }
                }
                AppConfig.ackType() -> {
                    val seq = json.optInt("seq", -1)
                    if (seq >= 0) signaling.onAck(peerId, seq)
                }
                AppConfig.chunkAckType() -> {
                    val seq = json.optInt("seq", -1)
                    val p = json.optInt("p", -1)
                    if (seq >= 0 && p >= 0) signaling.onChunkAck(peerId, seq, p)
                }
                AppConfig.nackType() -> {
                    val seq = json.optInt("seq")
                    // An empty array marks a nack; awaitResponse turns it into null at once
                    // instead of waiting for a timeout.
                    pendingResponses.remove("$peerId:$seq")?.complete(ByteArray(0))
                }
                AppConfig.chunkNackType() -> {
                    val seq = json.optInt("seq")
                    val p = json.optInt("p")
                    pendingResponses.remove("$peerId:$seq:$p")?.complete(ByteArray(0))
                }
                AppConfig.helloType() -> {
                    // A hello without "v" counts as version 1, so supportsChunkedProtocol returns
                    // false for that peer.
                    peerVersions[peerId] = json.optInt("v", 1)
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "Error en mensaje DC: ${e.message}")
        }
    }

    /**
     * The result of sending the hello is ignored; onPeerReady and the stats poll run either way.
     */
    private fun sendHandshake(peerId: String) {
        // Anuncia la versión 2 del protocolo (unidifusión fraccionada) al par.
        sendText(peerId, """{"type":"${AppConfig.helloType()}","v":2}""")
        signaling.onPeerReady(peerId)
        pollRouteStats(peerId)
    }

    /**
     * Refuses to send when more than 4,194,304 bytes are already queued on the channel or when
     * signaling.canSend rejects the size. Returns true only after send succeeds for all packets.
     */
    private fun sendIfReady(peerId: String, bytes: ByteArray, send: (DataChannel) -> Boolean): Boolean {
        val dc = dataChannels[peerId] ?: return false
        if (dc.bufferedAmount() > 4_194_304L) {
            Log.d(tag, "No servido a ${peerId.take(8)}: cola de envío llena")
            return false
        }
        if (!signaling.canSend(bytes.size)) return false
        if (!send(dc)) {
            Log.w(tag, "Envío incompleto a ${peerId.take(8)}")
            return false
        }
        return true
    }

    /**
     * The deferred is registered before the request is sent, so a reply that arrives right away is
     * not lost. Any earlier wait on the same key is cancelled first.
     */
    private suspend fun awaitResponse(peerId: String, key: String, message: String): ByteArray? {
        val dc = dataChannels[peerId] ?: return null
        if (dc.state() != DataChannel.State.OPEN) return null

        pendingResponses.remove(key)?.cancel()
        val receiver = CompletableDeferred<ByteArray>()
        pendingResponses[key] = receiver
        val startTime = System.currentTimeMillis()
        lastSeen[key] = startTime

        val sent = runCatching {
            dc.send(DataChannel.Buffer(
                ByteBuffer.wrap(message.toByteArray(Charsets.UTF_8)),
                false
            ))
        }.getOrDefault(false)

        if (!sent) {
            pendingResponses.remove(key)
            lastSeen.remove(key)
            return null
        }

        val bytes = try {
            // Waits in 250 ms slices and checks two limits after each: 3 s since the last activity
            // on this key, and 15 s since the request. Example: sent at t=0 with packets at 1000
            // and 3500 gives an idle deadline of 6500, so the wait ends at the first check after
            // 6500 unless more packets arrive; it never runs past 15000.
            var result = withTimeoutOrNull(250L) { receiver.await() }
            while (result == null) {
                val now = System.currentTimeMillis()
                val idleTimeout = (lastSeen[key] ?: startTime) + 3_000L
                val absoluteTimeout = startTime + 15_000L
                if (now - idleTimeout > 0 || now - absoluteTimeout > 0) break
                result = withTimeoutOrNull(250L) { receiver.await() }
            }
            result
        } catch (e: CancellationException) {
            coroutineContext.ensureActive()
            null
        }

        // All three maps are cleared for the key on every outcome, unless a later call on the same
        // key has taken it over (that call cancelled this one's receiver).
        if (pendingResponses.remove(key, receiver)) {
            packetBuffers.remove(key)
            lastSeen.remove(key)
        }
        // A nack's empty array becomes null.
        return bytes?.takeIf { it.isNotEmpty() }
    }

    private fun onChunk(key: String, idx: Int, total: Int, data: ByteArray) {
        // A single-packet reply is delivered directly, with no buffer or index check.
        if (total <= 1) {
            pendingResponses[key]?.complete(data)
            return
        }
        // Accepts at most 2048 packets, an index within range, and only keys that a request is
        // waiting on; unsolicited packets are dropped.
        if (total > 2048 || idx !in 0 until total || !pendingResponses.containsKey(key)) return
        lastSeen[key] = System.currentTimeMillis()

        val buffer = packetBuffers.getOrPut(key) { PacketBuffer(total) }
        // A packet whose total differs from the buffer's total discards the whole reassembly.
        if (buffer.size != total) {
            packetBuffers.remove(key)
            return
        }
        // Packets for one key may arrive while another thread is handling the same buffer. The
        // null check ignores duplicates, so received counts distinct indexes; for example total 3
        // arriving as 0, 2, 1 completes on the third packet in index order.
        synchronized(buffer) {
            if (buffer.chunks[idx] == null) {
                buffer.chunks[idx] = data
                buffer.received++
            }
            if (buffer.received == buffer.size) {
                packetBuffers.remove(key)
                pendingResponses[key]?.complete(concatChunks(buffer.chunks))
            }
        }
    }

    /**
     * chunkP of -1 selects the 12-byte segment header; any other value selects the flagged 16-byte
     * header. Example: 40,000 bytes gives (40000 + 16383) / 16384 = 3 packets of 16384, 16384 and
     * 7232 bytes. The receiver drops replies of more than 2048 packets, which is more than
     * 33,554,432 bytes.
     */
    private fun sendChunked(channel: DataChannel, data: ByteArray, seq: Int, chunkP: Int): Boolean {
        if (data.isEmpty()) return false
        val headerSize = if (chunkP >= 0) 16 else 12
        val maxChunk = 16_384
        val chunks = (data.size + maxChunk - 1) / maxChunk
        for (i in 0 until chunks) {
            val from = i * maxChunk
            val to = minOf(from + maxChunk, data.size)
            val payload = ByteArray(headerSize + (to - from))
            if (chunkP >= 0) {
                writeInt(payload, 0, seq or Int.MIN_VALUE)
                writeInt(payload, 4, chunkP)
                writeInt(payload, 8, i)
                writeInt(payload, 12, chunks)
            } else {
                writeInt(payload, 0, seq)
                writeInt(payload, 4, i)
                writeInt(payload, 8, chunks)
            }
            System.arraycopy(data, from, payload, headerSize, to - from)
            val sent = runCatching {
                channel.send(DataChannel.Buffer(ByteBuffer.wrap(payload), true))
            }.getOrDefault(false)
            // Stops at the first failed send; packets already sent stay sent, and the caller sends
            // a nack.
            if (!sent) return false
        }
        return true
    }

    /**
     * The requester's handleTextMessage completes key "peer:seq" empty when this arrives.
     */
    private fun sendNack(peerId: String, seq: Int) {
        sendText(peerId, """{"type":"${AppConfig.nackType()}","seq":$seq}""")
    }

    /**
     * Completes the requester's "peer:seq:p" key empty.
     */
    private fun sendChunkNack(peerId: String, seq: Int, p: Int) {
        sendText(peerId, """{"type":"${AppConfig.chunkNackType()}","seq":$seq,"p":$p}""")
    }

    private fun updateRouteFromStats(remoteId: String, report: RTCStatsReport) {
        val statsMap = report.statsMap
        // Toma el par seleccionado por el transporte; si no lo hay, el par
        // 'succeeded' que además está nominado.
        val selectedPairId = statsMap.values
            .firstOrNull { it.type == "transport" }
            ?.members?.get("selectedCandidatePairId") as? String
        val pair = selectedPairId?.let { statsMap[it] } ?: statsMap.values.firstOrNull {
            it.type == "candidate-pair" &&
                it.members?.get("state") == "succeeded" &&
                it.members?.get("nominated") == true
        }
        // Each candidate type is found through the id that the chosen pair holds.
        val localType = candidateTypeOf(pair, statsMap, "localCandidateId")
        val remoteType = candidateTypeOf(pair, statsMap, "remoteCandidateId")
        
        // If either type is missing, the stored route stays as it was.
        if (localType != null && remoteType != null) {
            // Relay on either end wins. host↔relay gives "turn", host↔host gives "local", and
            // host↔srflx gives "directo".
            val route = when {
                localType == "relay" || remoteType == "relay" -> "turn"
                localType == "host" && remoteType == "host" -> "local"
                else -> "directo"
            }
            routes[remoteId] = route
            signaling.onRouteUpdated(remoteId, route)
            Log.d(tag, "Ruta con ${remoteId.take(8)}: $route ($localType↔$remoteType)")
        }
    }

    /**
     * Follows the pair's id reference to the candidate's stats entry; returns null if any link is
     * missing or is not a String.
     */
    private fun candidateTypeOf(
        pair: RTCStats?,
        stats: Map<String, RTCStats>,
        key: String,
    ): String? {
        val ref = pair?.members?.get(key) as? String ?: return null
        return stats[ref]?.members?.get("candidateType") as? String
    }

    /**
     * Each callback is optional, and missing ones do nothing; create and set failures share the
     * onFailure callback.
     */
    private fun createSdpObserver(
        onCreateSuccess: ((SessionDescription) -> Unit)? = null,
        onSetSuccess: (() -> Unit)? = null,
        onFailure: ((String) -> Unit)? = null,
    ) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {
            onCreateSuccess?.invoke(sdp)
        }
        override fun onSetSuccess() = onSetSuccess?.invoke() ?: Unit
        override fun onCreateFailure(error: String) = onFailure?.invoke(error) ?: Unit
        override fun onSetFailure(error: String) = onFailure?.invoke(error) ?: Unit
    }

    /**
     * An observer that ignores every result.
     */
    private fun createEmptySdpObserver() = createSdpObserver()

    /**
     * Writes the same "type" and "sdp" keys that handleOffer and handleAnswer read.
     */
    private fun sessionToJson(sdp: SessionDescription) = JSONObject().apply {
        put("type", sdp.type.canonicalForm())
        put("sdp", sdp.description)
    }

    private fun sendHandshakeIfOpen(peerId: String, dc: DataChannel) {
        // If state() throws, the channel is treated as not open.
        if (runCatching { dc.state() }.getOrNull() != DataChannel.State.OPEN) return
        sendHandshake(peerId)
    }

    /**
     * Each call has its own runCatching, so a failing close still lets dispose run; close comes
     * before dispose.
     */
    private fun closeResources(dc: DataChannel?, pc: PeerConnection?) {
        runCatching { dc?.close() }
        runCatching { dc?.dispose() }
        runCatching { pc?.close() }
        runCatching { pc?.dispose() }
    }

    /**
     * Asks for stats once, when the channel opens; updateRouteFromStats runs later in the stats
     * callback.
     */
    private fun pollRouteStats(peerId: String) {
        val pc = connections[peerId] ?: return
        runCatching { pc.getStats { updateRouteFromStats(peerId, it) } }
    }

    /**
     * Big-endian; for example 0x80000005 is written as bytes 80 00 00 05.
     */
    private fun writeInt(array: ByteArray, offset: Int, value: Int) {
        array[offset] = (value shr 24).toByte()
        array[offset + 1] = (value shr 16).toByte()
        array[offset + 2] = (value shr 8).toByte()
        array[offset + 3] = value.toByte()
    }

    /**
     * Masking with 0xFF undoes the sign extension of each byte; this is the inverse of writeInt.
     */
    private fun readInt(array: ByteArray, offset: Int): Int {
        return ((array[offset].toInt() and 0xFF) shl 24) or
            ((array[offset + 1].toInt() and 0xFF) shl 16) or
            ((array[offset + 2].toInt() and 0xFF) shl 8) or
            (array[offset + 3].toInt() and 0xFF)
    }

    /**
     * Null entries are skipped. In onChunk it is called only after every index has been filled.
     */
    private fun concatChunks(chunks: Array<ByteArray?>): ByteArray {
        val result = ByteArray(chunks.sumOf { it?.size ?: 0 })
        var pos = 0
        for (c in chunks) {
            if (c != null) {
                System.arraycopy(c, 0, result, pos, c.size)
                pos += c.size
            }
        }
        return result
    }

    /**
     * size comes from the total of the first packet for a key. chunks and received are changed
     * only under synchronized(buffer) in onChunk.
     */
    private class PacketBuffer(val size: Int) {
        val chunks = arrayOfNulls<ByteArray>(size)
        var received = 0
    }
}
