/*
 * Formats one byte as two lowercase hex digits, so -1 gives ff.
 */
package app.p2p

private object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
