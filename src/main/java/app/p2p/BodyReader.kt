/*
 * Reads the whole response body into the shared holder, so the caller can read it after the
 * callback returns.
 */
package app.p2p

import kotlin.jvm.internal.Ref
import okio.BufferedSource

/** Lee el cuerpo completo de la respuesta en [result]. */
private class BodyReader(
    private val result: Ref.ObjectRef<ByteArray?>,
) : (BufferedSource) -> Unit {
    override fun invoke(body: BufferedSource) {
        result.element = body.readByteArray()
    }
}
