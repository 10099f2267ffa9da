package app.p2p

import android.util.LruCache

/**
 * Caché LRU de datos por clave con huella: si la huella pedida y la guardada
 * no están vacías y no coinciden, no se devuelve nada.
 */
class FingerprintCache(maxSize: Int) {

    private data class CacheEntry(val fingerprint: String, val data: ByteArray) {
        override fun toString(): String = "Entrada(huella=$fingerprint, datos=${data.contentToString()})"
    }

    private class LruEntryCache(maxSize: Int) : LruCache<Int, CacheEntry>(maxSize) {
        override fun sizeOf(key: Int, value: CacheEntry): Int = 1
    }

    private val cache = LruEntryCache(maxSize)

    fun getData(key: Int, fingerprint: String): ByteArray? {
        val entry = cache.get(key) ?: return null
        if (fingerprint.isNotEmpty() && entry.fingerprint.isNotEmpty() &&
            entry.fingerprint != fingerprint
        ) return null
        return entry.data
    }

    fun put(key: Int, data: ByteArray, fingerprint: String) {
        if (data.isEmpty()) return
        cache.put(key, CacheEntry(fingerprint, data))
    }

    fun getKeys(): List<Int> = cache.snapshot().keys.toList().sorted()

    fun clear() = cache.evictAll()
}
