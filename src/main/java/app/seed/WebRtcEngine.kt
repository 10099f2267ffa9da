/*
 * Runs peer-to-peer segment transfer over WebRTC data channels. connect builds an offering
 * PeerConnection with its own channel, handleOffer and setRemoteAnswer complete the SDP exchange,
 * and addRemoteCandidate feeds in ICE candidates, queuing them until a remote description exists.
 * Outgoing SDP, local candidates, route labels and channel lifecycle events are handed to the
 * injected SeedSignaling, which also supplies the cached segment bytes that are served. Per-peer
 * state lives in concurrent maps keyed by peer id, or by "peerId:seq" for transfers, and closePeer
 * clears both kinds. Native objects are closed and disposed on one background thread, and close
 * disposes the factory last.
 */
package app.seed

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * Motor de comunicación P2P basado en WebRTC.
 *
 * Gestiona las PeerConnections y DataChannels para transferir segmentos
 * entre peers, y fragmenta los segmentos binarios grandes.
 *
 * ## Protocolo del DataChannel (textos)
 * Mensajes JSON con `type` y `seq`: petición de segmento, ACK y NACK.
 *
 * ## Protocolo de fragmentación
 * Los segmentos binarios se envían en trozos de hasta 16KB con header de 12 bytes:
 * - bytes [0-3]: messageId (int, big-endian)
 * - bytes [4-7]: chunkIndex (int, big-endian)
 * - bytes [8-11]: totalChunks (int, big-endian)
 * - bytes [12..]: payload del trozo
 *
 * @param context Contexto de aplicación (para inicializar WebRTC)
 * @param signaling Gestor de señalización P2P
 * @param maxPeers Máximo de PeerConnections simultáneas permitidas
 */
class WebRtcEngine(
    context: Context,
    private val signaling: SeedSignaling,
    private val maxPeers: Int
) {

    private val tag = "WebRtcEngine"
    /**
     * A single daemon thread runs every close and dispose job in submission order, off the
     * caller's thread. Because it is a daemon, it does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "webrtc-liberador").apply { isDaemon = true }
    }

    /**
     * Holds at most maxPeers entries. connect and handleOffer check the size before adding a new
     * peer.
     */
    private val peerConnections = ConcurrentHashMap<String, PeerConnection>()
    private val dataChannels = ConcurrentHashMap<String, DataChannel>()
    /**
     * Keyed "peerId:seq". A receiver is completed with the reassembled bytes, or with an empty
     * array on a NACK, and is cancelled when its peer closes.
     */
    private val receivers = ConcurrentHashMap<String, CompletableDeferred<ByteArray>>()

    /**
     * ICE candidates that arrive before the remote description is set, at most 128 per peer. They
     * are flushed when setRemoteDescription succeeds.
     */
    private val pendingIce = ConcurrentHashMap<String, CopyOnWriteArrayList<IceCandidate>>()

    /**
     * Reassembly buffer for one fragmented message. chunks has one slot per chunkIndex, and
     * receivedCount counts only distinct filled slots, so a duplicate frame cannot complete the
     * message early.
     */
    private class PendingChunks(val expectedCount: Int) {
        val chunks = arrayOfNulls<ByteArray>(expectedCount)
        var receivedCount = 0
    }
    /**
     * Keyed "peerId:msgId" like receivers, so closePeer can drop a peer's partial messages by
     * prefix.
     */
    private val pendingChunks = ConcurrentHashMap<String, PendingChunks>()
    private val lastActivity = ConcurrentHashMap<String, Long>()

    /**
     * Ruta de red de cada peer: directa, local o por TURN (relay).
     * Se actualiza cada vez que el canal de datos se vuelve operativo,
     * consultando a WebRTC por el candidato emparejado.
     */
    private val routes = ConcurrentHashMap<String, String>()

    private val factory: PeerConnectionFactory

    init {
        // Global WebRTC initialization must run before the factory builder is used.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .createPeerConnectionFactory()
    }

    // ── Servidores ICE ────────────────────────────────────────────────────────

    private object IceConfigFactory {
        fun iceServers(): List<PeerConnection.IceServer> {
            // Each STUN URL becomes a server without credentials.
            val baseServers = TurnCache.getStunUrls()
                .map { PeerConnection.IceServer.builder(it).createIceServer() }

            // When no valid TURN credentials are available, connections use STUN only.
            val turnCreds = TurnCache.getCachedCredentials()
                ?: return baseServers

            // Every TURN URL shares the same username and password.
            val turnServers = turnCreds.urls.map { url ->
                PeerConnection.IceServer.builder(url)
                    .setUsername(turnCreds.username)
                    .setPassword(turnCreds.password)
                    .createIceServer()
            }
            return baseServers + turnServers
        }
    }

    private fun newPeerConnection(
        remoteId: String,
        observer: PeerConnection.Observer
    ): PeerConnection? {
        // ICE servers are rebuilt for each new connection, so TURN credentials current at that
        // moment are used.
        val config = PeerConnection.RTCConfiguration(IceConfigFactory.iceServers())
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        config.bundlePolicy = PeerConnection.BundlePolicy.BALANCED
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        // May return null. connect and handleOffer both abandon the peer in that case.
        return factory.createPeerConnection(config, observer)
    }

    // ── Gestión de Fábrica ────────────────────────────────────────────────────

    private fun disposeFactory() {
        runCatching { factory.dispose() }.onFailure {
            Log.w(tag, "No se pudo liberar la fábrica WebRTC: ${it.message}")
        }
    }

    // ── Ciclo de Vida ─────────────────────────────────────────────────────────

    fun close() {
        // Closing the peers first queues their dispose jobs ahead of the factory disposal on the
        // same single-thread executor.
        closeAllPeers()
        // Cancelling releases any caller still waiting on a segment from a peer.
        for (receiver in receivers.values) {
            receiver.cancel()
        }
        receivers.clear()
        pendingIce.clear()
        pendingChunks.clear()
        lastActivity.clear()
        routes.clear()

        // Queued after all peer disposals, so the factory is disposed only once its connections
        // are gone.
        executor.execute { disposeFactory() }
        // Already queued jobs still run, but the executor accepts no new ones, so nothing that
        // queues work should be called after close.
        executor.shutdown()
    }

    // ── Control de Peers ──────────────────────────────────────────────────────

    fun closeAllPeers() {
        // Iterates over a snapshot of the keys because closePeer removes entries while the loop
        // runs.
        for (peerId in peerConnections.keys.toList()) {
            closePeer(peerId)
        }
    }

    /**
     * Calling this again for the same peer is harmless: the map removals return null, so no second
     * close job is queued. That covers the connection observer calling it again after a close.
     */
    fun closePeer(peerId: String) {
        // Limpiar receptores por peer
        val keysToRemove = receivers.entries
            .filter { it.key.startsWith("$peerId:") }
            .map { it.value.also { receiver -> receiver.cancel() }; it.key }
        // Removal happens after the filter pass instead of inside it, so the entry set is not
        // modified while it is being walked.
        for (key in keysToRemove) receivers.remove(key)

        pendingIce.remove(peerId)

        // Limpiar fragmentos huérfanos por peer
        val orphanKeys = pendingChunks.keys.filter { it.startsWith("$peerId:") }
        for (key in orphanKeys) pendingChunks.remove(key)

        val orphanActivityKeys = lastActivity.keys.filter { it.startsWith("$peerId:") }
        for (key in orphanActivityKeys) lastActivity.remove(key)
        routes.remove(peerId)

        // Cerramos el DataChannel y la PeerConnection en segundo plano
        val dc = dataChannels.remove(peerId)
        val pc = peerConnections.remove(peerId)
        // Close comes before dispose for each object, and the channel goes before the connection.
        // Each step runs in its own runCatching, so one failure does not skip the rest.
        if (dc != null || pc != null) {
            executor.execute {
                runCatching { dc?.close() }
                runCatching { dc?.dispose() }
                runCatching { pc?.close() }
                runCatching { pc?.dispose() }
            }
        }
    }

    fun broadcastAck(seq: Int) {
        if (dataChannels.isEmpty()) return
        // Same JSON shape as sendNack. The receiving side reads "seq" and stores it through
        // signaling.onAck.
        val payload = """{"type":"${StringKeys.SEG_ACK}","seq":$seq}"""
        val bytes = payload.toByteArray(Charsets.UTF_8)
        for ((_, value) in dataChannels) {
            // Channels that are not OPEN are skipped. A send failure on one channel does not stop
            // the broadcast to the others.
            if (value.state() == DataChannel.State.OPEN) {
                runCatching {
                    value.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
                }
            }
        }
    }

    // ── Ruta de Red ───────────────────────────────────────────────────────────

    private fun requestStats(peerId: String) {
        val pc = peerConnections[peerId] ?: return
        // Any exception from getStats is swallowed, and the peer's previous route label is kept.
        runCatching {
            pc.getStats { report -> updateRoute(peerId, report) }
        }
    }

    private fun updateRoute(peerId: String, report: RTCStatsReport) {
        val stats = report.statsMap

        // Si el transporte no indica un par seleccionado, se busca un
        // candidate-pair nominado y con éxito.
        val selectedPair = stats.values.firstOrNull { it.type == "transport" }
            ?.members?.get("selectedCandidatePairId")?.let { id ->
                stats[id as? String]
            } ?: stats.values.firstOrNull { pair ->
                pair.type == "candidate-pair" &&
                        pair.members["state"] == "succeeded" &&
                        pair.members["nominated"] == true
            }

        // Resolves a candidate id from the selected pair to that candidate's stats entry and
        // returns its candidateType, such as "host", "srflx" or "relay".
        fun candidateTypeOf(key: String): String? =
            (stats[selectedPair?.members?.get(key) as? String]?.members?.get("candidateType") as? String)

        val local = candidateTypeOf("localCandidateId")
        val remote = candidateTypeOf("remoteCandidateId")

        // When either candidate type cannot be resolved, no route is stored or reported.
        if (local != null && remote != null) {
            // A relay on either side means "turn". Host on both sides means "local". Anything else
            // is "directo": for example, local "srflx" with remote "host" gives "directo".
            val route = when {
                local == "relay" || remote == "relay" -> "turn"
                local == "host" && remote == "host" -> "local"
                else -> "directo"
            }
            routes[peerId] = route
            signaling.onRouteUpdated(peerId, route)
            Log.d(tag, "Ruta con ${peerId.take(8)}: $route ($local↔$remote)")
        }
    }

    // ── ICE Inyectado Dinámicamente ───────────────────────────────────────────

    fun addRemoteCandidate(fromId: String, candidateJson: JSONObject) {
        // Reads the same three fields that onIceCandidate writes on the sending side.
        val candidate = IceCandidate(
            candidateJson.optString("sdpMid"),
            candidateJson.optInt("sdpMLineIndex"),
            candidateJson.optString("candidate")
        )
        val pc = peerConnections[fromId]
        when {
            // Candidates for a peer with no PeerConnection are dropped.
            pc == null -> return
            pc.remoteDescription != null -> pc.addIceCandidate(candidate)
            else -> pendingIce.getOrPut(fromId) { CopyOnWriteArrayList() }.let {
                // After 128 queued candidates, further ones for that peer are discarded until the
                // queue is flushed or cleared.
                if (it.size < 128) {
                    it.add(candidate)
                }
            }
        }
    }

    // ── Señalización WebRTC ───────────────────────────────────────────────────

    fun connect(
        remoteId: String
    ) {
        // Does nothing if a connection to this peer already exists, whether it was opened here or
        // by an incoming offer.
        if (peerConnections.containsKey(remoteId)) return
        if (peerConnections.size >= maxPeers) {
            Log.d(tag, "Límite de $maxPeers conexiones alcanzado, ignorando ${remoteId.take(8)}")
            return
        }

        val pc = newPeerConnection(
            remoteId,
            peerObserver(remoteId)
        ) ?: run {
            Log.e(tag, "No se pudo crear PeerConnection con $remoteId")
            return
        }
        peerConnections[remoteId] = pc

        // Channel is ordered, and -1 leaves the retransmit limit unset, so delivery is reliable
        // and in order. The chunk reassembly relies on every frame arriving.
        val dcInit = DataChannel.Init().apply {
            ordered = true
            maxRetransmits = -1
        }
        // Only the offering side creates the channel. The answering side receives it through
        // onDataChannel.
        val dc = pc.createDataChannel(DATA_CHANNEL_LABEL, dcInit)
        if (dc != null) {
            dataChannels[remoteId] = dc
            dc.registerObserver(dataChannelObserver(remoteId, dc))
            // The channel is usually still connecting at this point. In that case the OPEN
            // transition is handled by the observer registered just above.
            onChannelReady(remoteId, dc)
        }

        pc.createOffer(
            createSdpObserver(
                onCreate = { sdp ->
                    pc.setLocalDescription(
                        createSdpObserver(onError = { Log.e(tag, "setLocalDesc error[$remoteId]: $it") }),
                        sdp
                    )
                    signaling.sendOffer(remoteId, sdp.toJson())
                    Log.d(tag, "Offer enviado a ${remoteId.take(8)}")
                },
                onError = { Log.e(tag, "createOffer error[$remoteId]: $it") }
            ),
            MediaConstraints()
        )
    }

    fun setRemoteAnswer(fromId: String, answerJson: JSONObject) {
        val pc = peerConnections[fromId] ?: return
        val description = SessionDescription(
            SessionDescription.Type.fromCanonicalForm(
                answerJson.optString("type")
            ),
            answerJson.optString("sdp")
        )
        // Queued candidates are only added after the answer is applied, because adding them
        // earlier would have no remote description to attach to.
        pc.setRemoteDescription(
            createSdpObserver(onSuccess = {
                pendingIce.remove(fromId)?.forEach { pc.addIceCandidate(it) }
            }),
            description
        )
    }

    fun handleOffer(
        fromId: String,
        offerJson: JSONObject
    ) {
        // The limit counts only new peers. An offer from a peer that is already connected reuses
        // its existing PeerConnection.
        if (!peerConnections.containsKey(fromId) && peerConnections.size >= maxPeers) {
            Log.d(tag, "Límite de $maxPeers alcanzado, rechazando offer de ${fromId.take(8)}")
            return
        }

        if (!peerConnections.containsKey(fromId)) {
            val pc = newPeerConnection(fromId, peerObserver(fromId)) ?: return
            peerConnections[fromId] = pc
        }

        val pc = peerConnections[fromId] ?: return
        val description = SessionDescription(
            SessionDescription.Type.fromCanonicalForm(
                offerJson.optString("type")
            ),
            offerJson.optString("sdp")
        )
        // The order is: apply the remote offer, flush the queued candidates, create the answer,
        // set it locally, then pass it to signaling.sendAnswer.
        pc.setRemoteDescription(
            createSdpObserver(
                onSuccess = {
                    pendingIce.remove(fromId)?.forEach { pc.addIceCandidate(it) }
                    pc.createAnswer(
                        createSdpObserver(
                            onCreate = { answer ->
                                pc.setLocalDescription(createSdpObserver(), answer)
                                signaling.sendAnswer(
                                    fromId,
                                    answer.toJson()
                                )
                                Log.d(tag, "Answer enviado a ${fromId.take(8)}")
                            },
                            onError = { Log.e(tag, "createAnswer error[$fromId]: $it") }
                        ),
                        MediaConstraints()
                    )
                },
                onError = { Log.e(tag, "setRemoteOffer error[$fromId]: $it") }
            ),
            description
        )
    }

    // ── Raw Dispatching ───────────────────────────────────────────────────────

    private fun peerObserver(remoteId: String) =
        object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) {
                Log.d(tag, "PC[$remoteId] signaling: $state")
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                Log.d(tag, "PC[$remoteId] ICE conn: $state")
            }
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                Log.d(tag, "PC[$remoteId] state: $state")
                // A failed or closed connection releases all of its per-peer state. Exceptions are
                // caught so they do not escape into the WebRTC callback.
                if (state == PeerConnection.PeerConnectionState.FAILED ||
                    state == PeerConnection.PeerConnectionState.CLOSED
                ) {
                    try {
                        closePeer(remoteId)
                    } catch (e: Exception) {
                        Log.e(tag, "Error cerrando PC[$remoteId]: ${e.message}")
                    }
                }
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                Log.d(tag, "PC[$remoteId] ICE gather: $state")
            }
            override fun onIceCandidate(candidate: IceCandidate) {
                val localCandidateJson = JSONObject().apply {
                    put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                    put("candidate", candidate.sdp)
                }
                // Each local candidate is serialized with the fields that addRemoteCandidate reads
                // on the other peer.
                signaling.sendIceCandidate(remoteId, localCandidateJson)
            }
            override fun onIceCandidatesRemoved(cs: Array<IceCandidate>) = Unit
            override fun onAddStream(stream: MediaStream) = Unit
            override fun onRemoveStream(stream: MediaStream) = Unit
            override fun onDataChannel(dc: DataChannel) {
                Log.d(tag, "DataChannel recibido de ${remoteId.take(8)}")
                // Replaces any channel already stored for this peer with the one the remote side
                // opened.
                dataChannels[remoteId] = dc
                dc.registerObserver(dataChannelObserver(remoteId, dc))
                onChannelReady(remoteId, dc)
            }
            override fun onRenegotiationNeeded() = Unit
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
        }

    private fun dataChannelObserver(remoteId: String, dc: DataChannel) =
        object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            override fun onStateChange() {
                val st = dc.state()
                Log.d(tag, "DC[${remoteId.take(8)}] → $st")
                when (st) {
                    // On OPEN signaling hears the channel is ready and a route lookup starts. On
                    // CLOSING or CLOSED, signaling.onPeerClosed is called instead.
                    DataChannel.State.OPEN -> { signaling.onPeerReady(remoteId); requestStats(remoteId) }
                    DataChannel.State.CLOSED, DataChannel.State.CLOSING -> signaling.onPeerClosed(remoteId)
                    else -> Unit
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) = onDataMessage(remoteId, buffer)
        }

    private fun onChannelReady(remoteId: String, dc: DataChannel) {
        // Covers a channel that is already OPEN when it is first seen, since onStateChange only
        // reports later transitions. runCatching treats a failed state query as not open.
        if (runCatching { dc.state() }.getOrNull() == DataChannel.State.OPEN) {
            signaling.onPeerReady(remoteId)
            requestStats(remoteId)
        }
    }

    // ── Recepción del DataChannel ─────────────────────────────────────────────

    private fun onDataMessage(remoteId: String, buffer: DataChannel.Buffer) {
        if (buffer.binary) {
            val frame = ByteArray(buffer.data.remaining())
            buffer.data.get(frame)
            // Anything shorter than the 12-byte header is ignored.
            if (frame.size < CHUNK_HEADER_SIZE) return

            val msgId      = frame.readInt(0)
            val chunkIndex  = frame.readInt(4)
            val totalChunks = frame.readInt(8)
            val payload    = frame.copyOfRange(CHUNK_HEADER_SIZE, frame.size)
            // msgId is the seq that sendChunks wrote, so this key matches the one that NACK
            // handling and closePeer use.
            val key        = "$remoteId:$msgId"

            // A frame declaring 1 or fewer chunks is a whole message and completes the receiver
            // directly, without using the reassembly buffer.
            if (totalChunks <= 1) { receivers[key]?.complete(payload); return }
            // Drops frames that declare more than 2048 chunks, that have an index outside 0 until
            // totalChunks, or that nobody is waiting for. At the sender's 16384-byte chunks, the
            // cap allows up to 33,554,432 bytes.
            if (totalChunks > 2048 || chunkIndex !in 0..<totalChunks || !receivers.containsKey(key)) return

            lastActivity[key] = System.currentTimeMillis()
            val pending = pendingChunks.getOrPut(key) { PendingChunks(totalChunks) }

            // A frame whose chunk count disagrees with the buffer already started is dropped, and
            // so is the partial buffer. For example, a buffer expecting 3 chunks is discarded when
            // a frame says 4, and the next frame starts afresh.
            if (pending.expectedCount != totalChunks) { pendingChunks.remove(key); return }

            // The lock makes the fill, the count and the completion check atomic per message when
            // frames are handled concurrently.
            synchronized(pending) {
                if (pending.chunks[chunkIndex] == null) {
                    pending.chunks[chunkIndex] = payload
                    pending.receivedCount++
                }
                if (pending.receivedCount == pending.expectedCount) {
                    pendingChunks.remove(key)
                    val full = concatChunks(pending.chunks)
                    receivers[key]?.complete(full)
                }
            }
        } else {
            // Text frames are UTF-8 JSON. Parse errors and unknown types are logged or ignored,
            // and never thrown.
            val text = Charsets.UTF_8.decode(buffer.data).toString()
            try {
                val json = JSONObject(text)
                when (json.optString("type")) {
                    StringKeys.REQUEST_SEGMENT -> {
                        val seq = json.optInt("seq")
                        // A segment that signaling cannot supply is answered with a NACK.
                        val cachedBytes = signaling.getSegment(seq) ?: run {
                            sendNack(remoteId, seq)
                            return
                        }
                        val dc = dataChannels[remoteId] ?: return

                        // ── Freno de presión de envío (backpressure de salida) ──
                        // Si la cola de envío de este peer supera el límite,
                        // se responde con NACK en lugar de servir el segmento.
                        val enviado = if (dc.bufferedAmount() <= 4194304L &&
                            !signaling.canSend(cachedBytes.size)) {
                            sendNack(remoteId, seq); false
                        } else if (dc.bufferedAmount() > 4194304L) {
                            Log.d(tag, "Seg $seq no servido a ${remoteId.take(8)}: cola de envío llena")
                            sendNack(remoteId, seq); false
                        } else if (!sendChunks(dc, seq, cachedBytes)) {
                            Log.w(tag, "Seg $seq: envío incompleto a ${remoteId.take(8)}")
                            sendNack(remoteId, seq); false
                        } else {
                            signaling.onSegmentSent(cachedBytes.size)
                            true
                        }
                        if (enviado) Log.d(tag, "Seg $seq enviado a ${remoteId.take(8)} (${cachedBytes.size}B en trozos)")
                    }
                    StringKeys.SEG_ACK -> {
                        // The default of -1 makes a missing "seq" fail the check, so such ACKs are
                        // ignored.
                        val seq = json.optInt("seq", -1)
                        if (seq >= 0) {
                            signaling.onAck(remoteId, seq)
                        }
                    }
                    StringKeys.SEG_NACK -> {
                        val seq = json.optInt("seq")
                        val key = "$remoteId:$seq"
                        // An empty array tells the waiting caller that the peer could not serve
                        // the segment. A missing "seq" reads as 0.
                        receivers[key]?.complete(ByteArray(0))
                        receivers.remove(key)
                        Log.d(tag, "NACK de ${remoteId.take(8)} para seg $seq")
                    }
                }
            } catch (e: Exception) {
                Log.e(tag, "Error en mensaje DC: ${e.message}")
            }
        }
    }

    // ── Fragmentación ─────────────────────────────────────────────────────────

    private fun sendChunks(dc: DataChannel, seq: Int, data: ByteArray): Boolean {
        // Empty data is reported as a failure, so the request is answered with a NACK.
        if (data.isEmpty()) return false
        // Rounds the division up. For example, 40000 bytes gives (40000+16383)/16384 = 3 chunks of
        // 16384, 16384 and 7232 bytes.
        val totalChunks = (data.size + MAX_CHUNK_SIZE - 1) / MAX_CHUNK_SIZE

        var offset = 0
        var chunkIndex = 0
        while (offset < data.size) {
            val end = min(offset + MAX_CHUNK_SIZE, data.size)
            val payloadSize = end - offset
            val msg = ByteArray(CHUNK_HEADER_SIZE + payloadSize)
            msg.writeInt(0, seq); msg.writeInt(4, chunkIndex); msg.writeInt(8, totalChunks)
            System.arraycopy(data, offset, msg, CHUNK_HEADER_SIZE, payloadSize)
            // A send that returns false or throws stops the loop. Chunks already sent are not
            // recalled.
            val sent = runCatching { dc.send(DataChannel.Buffer(ByteBuffer.wrap(msg), true)) }.getOrDefault(false)
            if (!sent) return false
            offset = end; chunkIndex++
        }
        return true
    }

    private fun concatChunks(chunks: Array<ByteArray?>): ByteArray {
        // Null slots add zero bytes. Once a message completes, every slot is filled and the chunks
        // are joined in index order.
        val totalSize = chunks.sumOf { it?.size ?: 0 }
        val result = ByteArray(totalSize)
        var offset = 0
        for (chunk in chunks) {
            if (chunk != null) { System.arraycopy(chunk, 0, result, offset, chunk.size); offset += chunk.size }
        }
        return result
    }

    // Entero big-endian de 4 bytes a partir de offset
    private fun ByteArray.readInt(offset: Int): Int =
        ((this[offset].toInt() and 0xff) shl 24) or
                ((this[offset + 1].toInt() and 0xff) shl 16) or
                ((this[offset + 2].toInt() and 0xff) shl 8) or
                (this[offset + 3].toInt() and 0xff)

    /**
     * The inverse of readInt: 258 is written as 00 00 01 02.
     */
    private fun ByteArray.writeInt(offset: Int, value: Int) {
        this[offset] = (value shr 24).toByte()
        this[offset + 1] = (value shr 16).toByte()
        this[offset + 2] = (value shr 8).toByte()
        this[offset + 3] = value.toByte()
    }

    // ── Utilidades internas ───────────────────────────────────────────────────

    private fun createSdpObserver(
        onCreate: ((SessionDescription) -> Unit)? = null,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) { onCreate?.invoke(sdp) }
        override fun onSetSuccess() { onSuccess?.invoke() }
        override fun onCreateFailure(error: String) { onError?.invoke(error) }
        // Creation and set failures both go to onError. A null callback is simply skipped.
        override fun onSetFailure(error: String) { onError?.invoke(error) }
    }

    private fun sendNack(remoteId: String, seq: Int) {
        // Without a channel to this peer, no NACK is sent.
        val dc = dataChannels[remoteId] ?: return
        runCatching {
            dc.send(DataChannel.Buffer(ByteBuffer.wrap("""{"type":"${StringKeys.SEG_NACK}","seq":$seq}""".toByteArray(Charsets.UTF_8)), false))
        }
    }

    private fun SessionDescription.toJson() = JSONObject().apply {
        // The canonical form ("offer" or "answer") is read back with fromCanonicalForm in
        // handleOffer and setRemoteAnswer.
        put("type", type.canonicalForm())
        put("sdp", description)
    }

    companion object {
        private val DATA_CHANNEL_LABEL = StringKeys.DATA_CHANNEL_LABEL
        /**
         * Maximum payload per frame. Together with the 12-byte header, a frame is at most 16396
         * bytes.
         */
        private const val MAX_CHUNK_SIZE = 16384
        private const val CHUNK_HEADER_SIZE = 12
    }
}
