/*
 * Tells absolute from relative paths by measuring the root prefix with the platform separator:
 * Unix roots, UNC shares and drive letters.
 */
package app.files

import java.io.File

/**
 * Largo de la raiz de una ruta (Unix, UNC o unidad Windows); 0 si la ruta es relativa.
 */
private fun String.rootLength(): Int {
    val separator = File.separatorChar
    val separatorIndex = indexOf(separator)
    if (separatorIndex == 0) {
        // UNC \\host\share
        if (length > 1 && this[1] == separator) {
            val secondSeparatorIndex = indexOf(separator, 2)
            if (secondSeparatorIndex >= 0) {
                val thirdSeparatorIndex = indexOf(separator, secondSeparatorIndex + 1)
                // The root runs through the separator after the share name; with no such separator
                // the whole string is root.
                return if (thirdSeparatorIndex >= 0) thirdSeparatorIndex + 1 else length
            }
        }
        // Unix /usr
        return 1
    }
    // local C:\dir
    if (separatorIndex > 0 && this[separatorIndex - 1] == ':') return separatorIndex + 1
    // unidad sin separador, p. ej. C:
    if (separatorIndex == -1 && endsWith(':')) return length
    return 0
}

fun File.isAbsolutePath(): Boolean = path.rootLength() > 0
