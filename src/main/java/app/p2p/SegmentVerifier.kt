/*
 * Reads several pieces packed back to back in one peer response and checks each against its
 * manifest hash before storing it. The byte total and the mismatch flag reach the caller through
 * shared Ref holders.
 */
package app.p2p

import kotlin.jvm.internal.Ref
import okio.BufferedSource

/**
 * Lo que nos mandó otro peer: se leen los pedacitos pedidos (vienen
 * juntos en una sola respuesta) y CADA uno se verifica contra su
 * hash del manifiesto. Si alguno no coincide, se marca [mismatch] y se
 * deja de leer.
 */
internal class SegmentVerifier(
    private val indices: List<Int>,
    private val segment: TrozoMapa,
    private val totalBytes: Ref.IntRef,
    private val mismatch: Ref.BooleanRef,
    private val buffer: SegmentBuffer,
) : (BufferedSource) -> Unit {
    override fun invoke(cuerpo: BufferedSource) {
        for (index in indices) {
            // Pieces are read in the order of indices, so that list must follow the order in which
            // the response concatenates them. A body that is too short makes the read throw.
            val bytes = cuerpo.readByteArray(segment.pieceLength(index).toLong())
            totalBytes.element += bytes.size
            if (P2PManager.sha256Hex(bytes) != segment.pieces[index]) {
                mismatch.element = true
                return
            }
            if (buffer.putPiece(index, bytes)) {
                P2PManager.stats.peerSegments += 1
                P2PManager.stats.p2pBytes += bytes.size
                if (P2PManager.isSharingEnabled()) {
                    P2PManager.webRtcEngine?.broadcastChunkAck(segment.sequence, index)
                }
            }
        }
    }
}
