/*
 * Keeps up to size segment byte arrays keyed by seq, each tagged with a fingerprint. sizeOf
 * returns 1, so the limit counts entries rather than bytes, and the least recently used entry is
 * evicted first.
 */
package app.seed

import android.util.LruCache

/**
 * Caché LRU en memoria de los segmentos de un canal, cada uno con su huella.
 */
class FingerprintCache(size: Int) {
    private data class CacheEntry(val fingerprint: String, val data: ByteArray)

    private val cache = LruEntryCache(size)

    /** Claves guardadas, ordenadas. */
    fun keys(): List<Int> = cache.snapshot().keys.toList().sorted()

    fun put(key: Int, data: ByteArray, fingerprint: String) {
        // Los datos vacíos nunca se guardan.
        if (data.isNotEmpty()) {
            cache.put(key, CacheEntry(fingerprint, data))
        }
    }

    /** Devuelve los bytes si las huellas coinciden. "" = sin comprobar la huella. */
    fun get(key: Int, fingerprint: String = ""): ByteArray? {
        val e = cache.get(key) ?: return null
        // A mismatch rejects only when both fingerprints are non-empty: stored "a" with "b"
        // requested returns null, while a stored empty fingerprint returns the data for any
        // request.
        return if (fingerprint.isNotEmpty() && e.fingerprint.isNotEmpty() && e.fingerprint != fingerprint) null else e.data
    }

    /** Vacía todos los segmentos guardados. */
    fun clear() = cache.evictAll()

    private class LruEntryCache(maxSize: Int) : LruCache<Int, CacheEntry>(maxSize) {
        override fun sizeOf(key: Int, value: CacheEntry): Int = 1
    }
}
