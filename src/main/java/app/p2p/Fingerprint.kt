/*
 * Pairs a SHA-256 text with a byte count, and toString labels both.
 */
package app.p2p

data class Fingerprint(val sha256: String, val bytes: Int) {
    override fun toString(): String = "Huella(sha256=$sha256, bytes=$bytes)"
}
