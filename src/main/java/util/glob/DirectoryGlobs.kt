package util.glob

import java.nio.file.Files
import java.nio.file.Path

/**
 * Lista los Paths de contenido de un directorio que matchean un
 * glob ("*", "*.m3u", etc), usando Files.newDirectoryStream.
 *
 * Ej:
 *   baseDir.listGlob("*.m3u").forEach { ... }
 */
fun Path.listGlob(glob: String = "*"): List<Path> =
    Files.newDirectoryStream(this, glob).use { it.toList() }
