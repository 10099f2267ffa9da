/*
 * Downloads one map segment by polling every POLL_INTERVAL_MS until its SegmentBuffer is complete.
 * Each pass first returns a cached copy if one appears and gives up once the segment is no longer
 * allowed or current. It then may hand missing pieces to the lb fetch and assigns the remaining
 * pieces to open peers, launching each request in scope. The maps below record who holds each
 * piece, when it was assigned and how loaded each peer is, and they are passed into the launched
 * requests. scope must be set before run(), and a finished buffer is checked against size and
 * sha256 before it is stored.
 */
package app.p2p

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * startedAt and budgetMs are passed to isSegmentAllowed, channelId must keep matching the
 * current channel, and seedDeadlineMs is when seed peers become usable even if other peers exist.
 */
internal class SegmentFetchTask(
    private val segmentIndex: Int,
    private val segment: TrozoMapa,
    private val startedAt: Long,
    private val budgetMs: Long,
    private val channelId: String,
    private val seedDeadlineMs: Long
) {

    /**
     * Every request is launched as a child of this scope, so cancelChildren() on each exit path
     * stops requests still in flight.
     */
    lateinit var scope: CoroutineScope

    /**
     * Maps a piece index to a peer id or "lb", and a piece present here is skipped by the main
     * assignment pass.
     */
    val assignments = ConcurrentHashMap<Int, String>()
    /**
     * Read by the slow-piece check to see how long the primary request has been pending.
     */
    val assignTimes = ConcurrentHashMap<Int, Long>()
    /**
     * Holds the second peer per piece; a piece already present here never gets another fallback.
     */
    val fallbackAssignments = ConcurrentHashMap<Int, String>()
    /**
     * Counts outstanding pieces per peer, so less loaded peers rank first and the batch step
     * requires a count of zero.
     */
    val peerLoad = ConcurrentHashMap<String, Int>()
    /**
     * Key "peerId:index" stops the same peer being asked twice for one piece, and "peerId:*"
     * counts batch requests, which are allowed while below 2.
     */
    val peerPieceLoad = HashMap<String, Int>()

    /**
     * Set to now + 2000 on each lb dispatch, so lb is asked at most once every 2 s.
     */
    var nextRetryTime = 0L

    suspend fun run(): ByteArray? {
        // The buffer is reused only if it belongs to this exact segment object (identity), so
        // pieces of another segment at the same index are never mixed in.
        val existing = P2PManager.segmentBuffers[segmentIndex]
        val current = if (existing != null && existing.manifest === segment) {
            existing
        } else {
            SegmentBuffer(segment).also { P2PManager.segmentBuffers[segmentIndex] = it }
        }

        while (!current.isComplete()) {
            // A cache hit wins: outstanding requests are cancelled and the cached bytes are
            // returned without assembling.
            val cachedSegment = P2PManager.segmentCache.getData(segmentIndex, segment.sha256)
            if (cachedSegment != null) {
                scope.coroutineContext.cancelChildren()
                return cachedSegment
            }

            val stillAllowed = P2PManager.isSegmentAllowed(segmentIndex, startedAt, budgetMs)
            val stillCurrentChannel = P2PManager.currentChannel == channelId
            val stillCurrentSegment = P2PManager.segmentPlans[segmentIndex] === segment
            // The segment is cleared only while the current channel is still channelId, so a
            // newer channel's state is left alone.
            if (!stillAllowed || !stillCurrentChannel || !stillCurrentSegment) {
                scope.coroutineContext.cancelChildren()
                if (P2PManager.currentChannel == channelId) {
                    P2PManager.clearSegment(segmentIndex)
                }
                return null
            }

            val engine = P2PManager.webRtcEngine
            if (engine == null) {
                scope.coroutineContext.cancelChildren()
                return null
            }

            val now = System.currentTimeMillis()

            if (P2PManager.isLbAllowed(segmentIndex) &&
                now >= nextRetryTime &&
                now >= P2PManager.safeModeUntil
            ) {
                // Pieces are marked "lb" before the launch, so the peer passes below skip them and
                // the next lb round does not resend them.
                val missing = current.getMissingIndices().filter { index -> assignments[index] != "lb" }
                if (missing.isNotEmpty()) {
                    nextRetryTime = now + 2000L
                    missing.forEach { index ->
                        assignments[index] = "lb"
                    }
                    scope.launch {
                        P2PManager.fetchFromLb(segment, current, missing, assignments)
                    }
                }
            }

            // While lb is pending, peer assignment is skipped for this pass.
            if (P2PManager.isWaitingForLb()) {
                delay(POLL_INTERVAL_MS)
                continue
            }

            val allowedPeers = P2PManager.peerMap.values
                .filter { peer ->
                    peer.peerId !in P2PManager.excludedPeers &&
                        engine.isChannelOpen(peer.peerId) &&
                        !P2PManager.isPeerBlocked(peer.peerId)
                }
                .toMutableList()

            // Seeds are only used when no other peer is available or once the deadline has passed.
            val hasNonSeeds = allowedPeers.any { it.role != "semilla" }
            // Example: if every allowed peer is a seed, hasNonSeeds is false and seeds are allowed
            // before seedDeadlineMs.
            val allowSeed = !hasNonSeeds || now >= seedDeadlineMs

            // A peer qualifies for a piece if it has the segment, is not busy and has not already
            // been asked for that piece.
            val canServe: (RemotePeer, Int) -> Boolean = { peer, index ->
                peer.segments.contains(segmentIndex) &&
                    !engine.isPeerBusy(peer.peerId) &&
                    !peerPieceLoad.containsKey("${peer.peerId}:$index")
            }
            // Non-seeds sort first (false before true), then lower load, then more segments, then
            // peerId as a fixed tie-break. Example: two non-seeds with loads 0 and 1 give load 0
            // first.
            val peerOrder = compareBy<RemotePeer>(
                { it.role == "semilla" },
                { peerLoad[it.peerId] ?: 0 },
                { -it.segments.size },
                { it.peerId }
            )

            current.getMissingIndices()
                .filter { index -> !assignments.containsKey(index) && !fallbackAssignments.containsKey(index) }
                .forEach { index ->
                    val peer = allowedPeers
                        .filter { candidate -> canServe(candidate, index) }
                        .distinct()
                        .sortedWith(peerOrder)
                        .firstOrNull { candidate -> candidate.role != "semilla" || allowSeed }
                    // When no peer qualifies, the piece stays unassigned and falls through to the
                    // batch step below.
                    if (peer != null) {
                        assignments[index] = peer.peerId
                        assignTimes[index] = System.currentTimeMillis()
                        // merge starts a missing count at 1 and adds 1 otherwise.
                        peerLoad.merge(peer.peerId, 1) { x, y -> x + y }
                        peerPieceLoad.merge("${peer.peerId}:$index", 1) { x, y -> x + y }
                        scope.launch {
                            P2PManager.requestPiece(
                                engine, peer, segment, current, index, assignments, assignTimes, peerLoad
                            )
                        }
                    }
                }

            // With only a few pieces left, pieces that take too long are also requested from a second peer.
            val lastMissing = current.getMissingIndices()
            // Fallbacks only start when at most two pieces are still missing.
            if (lastMissing.size <= 2) {
                for (index in lastMissing) {
                    // Pieces held by lb or still unassigned have no primary peer and are skipped.
                    val primaryPeerId = assignments[index]?.takeIf { it != "lb" } ?: continue
                    if (fallbackAssignments.containsKey(index)) continue
                    val assignedAt = assignTimes[index] ?: continue
                    // Example: a latency estimate of 200 ms gives 200 × 1.5 + 400 = 700 ms, and
                    // the piece must have been pending at least that long.
                    if (now - assignedAt < P2PManager.peerLatencyEstimate(primaryPeerId) * 1.5 + 400) continue

                    val peer = allowedPeers
                        .filter { candidate -> candidate.peerId != primaryPeerId && canServe(candidate, index) }
                        .distinct()
                        .sortedWith(peerOrder)
                        .firstOrNull { candidate -> candidate.role != "semilla" || allowSeed }
                    if (peer != null) {
                        fallbackAssignments[index] = peer.peerId
                        peerLoad.merge(peer.peerId, 1) { x, y -> x + y }
                        peerPieceLoad.merge("${peer.peerId}:$index", 1) { x, y -> x + y }
                        // Counts each fallback request.
                        P2PManager.stats.races++
                        scope.launch {
                            P2PManager.requestFallbackPiece(
                                engine, peer, segment, current, index, fallbackAssignments, peerLoad
                            )
                        }
                    }
                }
            }

            // Pieces nobody could take are handed together to one idle peer that has the segment.
            val unassigned = current.getMissingIndices()
                .filter { index -> !assignments.containsKey(index) && !fallbackAssignments.containsKey(index) }
            if (unassigned.isNotEmpty()) {
                // Only idle peers with zero load and fewer than 2 batch requests qualify, and load
                // does not affect their order.
                val peer = allowedPeers
                    .filter { candidate ->
                        !engine.isPeerBusy(candidate.peerId) &&
                            candidate.segments.contains(segmentIndex) &&
                            (peerPieceLoad["${candidate.peerId}:*"] ?: 0) < 2 &&
                            (peerLoad[candidate.peerId] ?: 0) == 0
                    }
                    .distinct()
                    .sortedWith(
                        compareBy<RemotePeer>(
                            { it.role == "semilla" },
                            { -it.segments.size },
                            { it.peerId }
                        )
                    )
                    .firstOrNull { candidate -> candidate.role != "semilla" || allowSeed }
                if (peer != null) {
                    unassigned.forEach { index ->
                        assignments[index] = peer.peerId
                    }
                    // Set to 1 rather than merged, because the filter required a load of 0.
                    peerLoad[peer.peerId] = 1
                    peerPieceLoad.merge("${peer.peerId}:*", 1) { x, y -> x + y }
                    scope.launch {
                        // A single request covers every unassigned piece.
                        P2PManager.requestPieces(
                            engine, peer, segmentIndex, segment, current, unassigned, peerLoad, assignments
                        )
                    }
                }
            }

            delay(POLL_INTERVAL_MS)
        }

        // Completion cancels requests still running, such as duplicate fallback requests.
        scope.coroutineContext.cancelChildren()
        val assembled = current.assemble()
        // The assembled bytes are stored only when both the byte length and the sha256 hex match
        // the segment.
        if (assembled.size == segment.sizeBytes && P2PManager.sha256Hex(assembled) == segment.sha256) {
            P2PManager.storeSegment(segmentIndex, assembled, segment.sha256)
            return assembled
        }

        Log.e("P2PManager", "Seg $segmentIndex: los pedazos no forman el segmento del mapa")
        // The two-argument remove drops the buffer only if the map still holds this one, so a
        // newer buffer stays.
        P2PManager.segmentBuffers.remove(segmentIndex, current)
        return null
    }

    private companion object {
        /**
         * Poll interval in milliseconds between passes.
         */
        const val POLL_INTERVAL_MS = 80L
    }
}
