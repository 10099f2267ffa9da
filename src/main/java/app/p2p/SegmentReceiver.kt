/*
 * Reads the pieces the LB returned in one response, checks each against its manifest hash and
 * stores the good ones as LB traffic. On a mismatch it only logs and stops reading, without
 * setting any flag for the caller.
 */
package app.p2p

import android.util.Log
import kotlin.jvm.internal.Ref
import okio.BufferedSource

internal class SegmentReceiver(
    private val indices: List<Int>,
    private val segment: TrozoMapa,
    private val totalBytes: Ref.IntRef,
    private val buffer: SegmentBuffer,
) : (BufferedSource) -> Unit {
    override fun invoke(cuerpo: BufferedSource) {
        for (index in indices) {
            val bytes = cuerpo.readByteArray(segment.pieceLength(index).toLong())
            // Bytes are counted before the hash check, so a rejected piece still adds to the
            // total.
            totalBytes.element += bytes.size
            if (P2PManager.sha256Hex(bytes) != segment.pieces[index]) {
                // Un pedazo que no cuadra con el manifiesto se descarta
                // y se deja de leer.
                Log.w(
                    "P2PManager",
                    "Seg ${segment.sequence}: el LB dio un pedazo " +
                        "$index que no cuadra"
                )
                return
            }
            if (buffer.putPiece(index, bytes)) {
                P2PManager.stats.fromLb += 1
                P2PManager.stats.lbBytes += bytes.size
                if (P2PManager.isSharingEnabled()) {
                    P2PManager.webRtcEngine?.broadcastChunkAck(segment.sequence, index)
                }
            }
        }
    }
}
