/*
 * This merge function records a full segment for a peer, creating the record if it is missing. It
 * also drops that segment's partial piece set.
 */
package app.p2p

/**
 * Registra que el peer tiene completo el segmento [seq]. Se guardan a lo
 * más 60 segmentos.
 */
internal class PeerSegmentRecorder(
    private val peerId: String,
    private val lastSeen: Long,
    private val seq: Int,
) : (String, RemotePeer?) -> RemotePeer {
    override fun invoke(key: String, existing: RemotePeer?): RemotePeer {
        val current = existing
            ?: RemotePeer(peerId, emptySet(), "ayudante", lastSeen)
        val segments = current.segments + seq
        // Once a 61st segment is added, only the last 60 in set order (the newest) are kept.
        val kept = if (segments.size > 60)
            segments.toList().takeLast(60).toSet() else segments
        // Completo: ya no hace falta su mapa de pedazos.
        return current.copy(segments = kept, lastSeen = lastSeen, pieces = current.pieces - seq)
    }
}
