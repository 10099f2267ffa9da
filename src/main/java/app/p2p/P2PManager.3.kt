/*
 * Picks and runs piece downloads from remote peers: a predicate filters which connected peers may
 * serve a piece, a comparator orders them, and a launcher runs each fetch as a coroutine. All
 * three use one shared map of per-peer active counts, which the launcher only decrements, so
 * counts stay balanced only if each launch is matched by an increment. Since false sorts before
 * true, non-seed peers come first, then the least busy, then lower score and rank.
 */
package app.p2p

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object P2PManager {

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
        { it.rank },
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
            (segmentIndex in rp.completeSegments || piece in (rp.piecesBySegment[segmentIndex] ?: emptySet())) &&
            (triesByPeerPiece["${rp.peerId}:$piece"] ?: 0) < 2 &&
            (activeByPeer[rp.peerId] ?: 0) < 2
    }
}
