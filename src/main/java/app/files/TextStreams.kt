/*
 * Character counterpart of the byte copier: copyChars drains a Reader into a Writer, and readText
 * collects everything into a StringWriter and returns it.
 */
package app.files

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

/**
 * Drena caracteres del [Reader] al [out]; retorna el numero de chars copiados.
 */
fun Reader.copyChars(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    val buffer = CharArray(bufferSize)
    var total = 0L
    var read = read(buffer)
    while (read >= 0) {
        out.write(buffer, 0, read)
        total += read
        read = read(buffer)
    }
    return total
}

/**
 * Lee todo el Reader como un String.
 */
fun Reader.readText(): String = StringWriter().also { copyChars(it) }.toString()
