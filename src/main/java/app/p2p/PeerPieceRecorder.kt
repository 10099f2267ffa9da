/*
 * This merge function creates or updates a peer record when one piece of a segment is reported.
 * Piece sets are kept only for segments that the peer has not fully reported.
 */
package app.p2p

/**
 * Anota que el peer tiene el pedazo [piece] del segmento [seq]. Si ya
 * tiene el segmento completo, solo se actualiza [lastSeen]. Se guardan a
 * lo más 20 segmentos con pedazos conocidos.
 */
internal class PeerPieceRecorder(
    private val peerId: String,
    private val lastSeen: Long,
    private val seq: Int,
    private val piece: Int,
) : (String, RemotePeer?) -> RemotePeer {
    override fun invoke(key: String, existing: RemotePeer?): RemotePeer {
        val current = existing
            ?: RemotePeer(peerId, emptySet(), "ayudante", lastSeen)
        if (seq in current.segments) return current.copy(lastSeen = lastSeen)
        val known = (current.pieces[seq] ?: emptySet()) + piece
        var pieces = current.pieces + (seq to known)
        // Map plus keeps insertion order, so the 20 kept keys are the newest 20.
        if (pieces.size > 20) {
            val keepers = pieces.keys.toList().takeLast(20)
            pieces = pieces.filterKeys { it in keepers }
        }
        return current.copy(lastSeen = lastSeen, pieces = pieces)
    }
}
