/*
 * Describes one chunk split into fixed-size pieces.
 */
package app.p2p

data class TrozoMapa(
    val seq: Int,
    val uri: String,
    val bytes: Int,
    val sha256: String,
    val pieza: Int,
    val piezas: List<String>,
    val durMs: Long,
) {
    fun pieceOffset(index: Int): Int = index * pieza
    /**
     * Example: bytes 2500, pieza 1000, index 2 gives offset 2000 and length 500.
     */
    fun pieceLength(index: Int): Int =
        minOf(pieza, bytes - pieceOffset(index))

    /** Número de secuencia del segmento. */
    val sequence: Int get() = seq
    /** Tamaño total del segmento en bytes. */
    val sizeBytes: Int get() = bytes
    /** sha256 en hex de cada pieza, en orden. */
    val pieces: List<String> get() = piezas
}
