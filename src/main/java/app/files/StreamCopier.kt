/*
 * Copies a whole byte stream through one reused buffer, with a Long total so counts beyond Int
 * range still fit.
 */
package app.files

import java.io.InputStream
import java.io.OutputStream

/**
 * Copia todo el stream de entrada al de salida y devuelve la cantidad de bytes
 * copiados.
 */
fun InputStream.copyBytes(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    val buffer = ByteArray(bufferSize)
    var total = 0L
    var read = read(buffer)
    while (read >= 0) {
        out.write(buffer, 0, read)
        total += read
        read = read(buffer)
    }
    return total
}
