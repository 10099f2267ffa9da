/*
 * Keeps the signaling registration alive, watches for the primary server to recover while a
 * fallback server is in use, and launches coroutines that fetch chunks or whole segments from
 * peers or from the lb. The launch helpers share concurrent maps with their caller. inFlight maps
 * a chunk index to the owner fetching it, either a peer id or "lb", and a per-peer load or busy
 * map tracks peers. Each helper releases its own entries in a finally block, so a failed or
 * cancelled fetch frees its chunks for another owner.
 */
package app.p2p

import android.util.Log

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Orquestador P2P.
 */
object P2PManager {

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
                if (bytes.size == plan.totalBytes && sha256Hex(bytes) == plan.sha256) {
                    creditPeer(peer, bytes.size)
                    for (i in 0 until plan.chunks.size) {
                        val offset = plan.chunkOffset(i)
                        // Each chunk is cut from the verified segment at its planned offset and
                        // length. It is announced only when putChunk returns true and sharing is
                        // on.
                        if (assembler.putChunk(i, bytes.copyOfRange(offset, offset + plan.chunkLength(i)))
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
}
