/*
 * Collects one segment's pieces by index, each slot filled at most once, and joins them in index
 * order into one byte array; every method locks the instance so threads can share it.
 */
package app.p2p

/**
 * Buffer de las piezas de un segmento en proceso de descarga.
 */
internal class SegmentBuffer(val manifest: TrozoMapa) {
    /**
     * One slot per manifest piece; null means not received yet.
     */
    private val pieces = arrayOfNulls<ByteArray>(manifest.pieces.size)

    @Synchronized
    fun isComplete(): Boolean = pieces.all { it != null }

    @Synchronized
    fun getMissingIndices(): List<Int> =
        pieces.indices.filter { pieces[it] == null }

    @Synchronized
    fun getPiece(idx: Int): ByteArray? = pieces.getOrNull(idx)

    @Synchronized
    fun putPiece(idx: Int, data: ByteArray): Boolean {
        // Out-of-range or already-filled indices return false, so duplicates never overwrite.
        if (idx < 0 || idx >= pieces.size || pieces[idx] != null) return false
        pieces[idx] = data
        return true
    }

    @Synchronized
    fun getReceivedIndices(): List<Int> =
        pieces.indices.filter { pieces[it] != null }

    /** Arma el archivo completo a partir de las piezas en orden */
    @Synchronized
    fun assemble(): ByteArray {
        // Null slots are skipped: pieces of 3, null and 2 bytes give 5 bytes with no gap.
        val total = pieces.sumOf { it?.size ?: 0 }
        val out = ByteArray(total)
        var offset = 0
        for (piece in pieces) {
            if (piece != null) {
                System.arraycopy(piece, 0, out, offset, piece.size)
                offset += piece.size
            }
        }
        return out
    }
}
