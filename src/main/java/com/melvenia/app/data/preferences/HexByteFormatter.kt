/*
 * Formats one byte as two lowercase hex digits; negatives are treated as unsigned, so -1 gives
 * "ff". aparatoHex joins n random bytes formatted this way, for the device id and secret.
 */
package com.melvenia.app.data.preferences

import java.security.SecureRandom

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}

/** [n] bytes aleatorios de [random] en hexadecimal (dos dígitos por byte). */
internal fun aparatoHex(random: SecureRandom, n: Int): String =
    ByteArray(n).also(random::nextBytes).joinToString("", transform = HexByteFormatter)
