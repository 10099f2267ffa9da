/*
 * Formats one byte as two lowercase hex digits; negatives are treated as unsigned, so -1 gives
 * "ff".
 */
package com.melvenia.app.data.preferences

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
