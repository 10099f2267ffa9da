/*
 * Caches catalog lists per section and user as gzip-compressed JSON files under
 * filesDir/catalogos, using Gson on the IO dispatcher. saveCatalog writes to a temporary file
 * under a per-file Mutex, then renames it into place, and loadCatalog reads the file back into a
 * list. Freshness comes from the file's modification time: getAgeMillis measures the age and
 * isFresh compares it with a 24-hour TTL.
 */
package app.catalogs

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object CatalogCache {

    /**
     * 86,400,000 ms; isFresh is true only for files younger than this.
     */
    private const val TTL_MS = 24L * 60L * 60L * 1000L
    private const val BUFFER_SIZE = 8192
    private val gson = Gson()

    private val mutexes = ConcurrentHashMap<String, Mutex>()

    private fun file(context: Context, section: String, username: String): File {
        // Only letters and digits of the name reach the file name; the hex hashCode of the full
        // name is appended, so names that sanitize alike, such as "a.b" and "ab", get different
        // files unless their hashes collide.
        val safeUser = username.filter { it.isLetterOrDigit() }
        val tag = Integer.toHexString(username.hashCode())
        return File(dir(context), "$section-$safeUser-$tag.json.gz")
    }

    private fun dir(context: Context): File = File(context.filesDir, "catalogos")
        .apply { mkdirs() }

    fun getAgeMillis(context: Context, section: String, username: String): Long? {
        val f = file(context, section, username)
        return if (f.exists()) System.currentTimeMillis() - f.lastModified() else null
    }

    suspend fun <T> saveCatalog(context: Context, section: String, username: String, data: List<T>) {
        // An empty list is never written, so an empty result does not replace an existing cache.
        if (data.isEmpty()) return
        withContext(Dispatchers.IO) {
            val f = file(context, section, username)
            // Mutexes are keyed by file name, so saves for the same section and user run one after
            // another while different files write in parallel.
            val m = mutexes.getOrPut(f.name) { Mutex() }
            m.withLock {
                // Writing to a .tmp file first keeps the previous cache readable until the rename.
                val tmp = File(f.absolutePath + ".tmp")
                // Any exception while writing or renaming deletes the temporary file and is not
                // rethrown to the caller.
                runCatching {
                    OutputStreamWriter(GZIPOutputStream(tmp.outputStream().buffered(BUFFER_SIZE)), Charsets.UTF_8).use { writer ->
                        gson.toJson(data, writer)
                    }
                    // If the first rename fails, the existing file is deleted and the rename is
                    // tried again.
                    if (!tmp.renameTo(f)) {
                        f.delete()
                        tmp.renameTo(f)
                    }
                    // Deletes other files in the directory that isSuperseded matches for this
                    // section and user.
                    dir(context).listFiles()?.filter { it.isSuperseded(section, username, f) }
                        ?.forEach { it.delete() }
                }.onFailure { tmp.delete() }
            }
        }
    }

    suspend fun <T> loadCatalog(
        context: Context,
        section: String,
        username: String,
        clazz: Class<Array<T>>
    ): List<T>? =
        withContext(Dispatchers.IO) {
            val f = file(context, section, username)
            if (!f.exists()) return@withContext null
            val list = runCatching {
                InputStreamReader(GZIPInputStream(f.inputStream().buffered(BUFFER_SIZE)), Charsets.UTF_8).use { reader ->
                    gson.fromJson(reader, clazz).toList()
                }
            }.getOrNull()
            // Missing, unreadable and empty files all yield null, so callers can treat them the
            // same as having no cache.
            if (list != null && list.isNotEmpty()) list else null
        }

    fun isFresh(context: Context, section: String, username: String): Boolean {
        // A missing file counts as Long.MAX_VALUE old, so it is never fresh.
        val age = getAgeMillis(context, section, username) ?: Long.MAX_VALUE
        return age < TTL_MS
    }

    // Another cache file of the same section whose user part matches the sanitized user name.
    private fun File.isSuperseded(section: String, username: String, current: File): Boolean {
        if (!name.startsWith("$section-") || name == current.name) return false
        val userTag = name.removeSuffix(".json.gz").removePrefix("$section-")
        val userNow = username.filter { it.isLetterOrDigit() }
        return userTag == userNow
    }
}
