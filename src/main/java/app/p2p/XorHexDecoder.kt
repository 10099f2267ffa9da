/*
 * Turns hex text into a string by XOR-ing each parsed byte with a key that repeats.
 */
package app.p2p

object XorHexDecoder {
    private val key = "KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8)

    /** Parses [hex] into bytes, XORs each with the repeating key and decodes the result as UTF-8. */
    fun decode(hex: String): String {
        // Truncating division means an odd-length input drops its last character.
        val bytes = ByteArray(hex.length / 2) { i ->
            val hi = Character.digit(hex[i * 2], 16)
            val lo = Character.digit(hex[i * 2 + 1], 16)
            // Byte i uses key byte i mod the key length.
            val xorByte = key[i % key.size].toInt() and 0xFF
            ((hi shl 4) or lo xor xorByte).toByte()
        }
        return String(bytes)
    }
}
