/*
 * Keeps one process-wide set of TURN credentials beside fixed STUN URLs. parseCredentials turns
 * JSON into credentials through createCredentials, which rejects incomplete input, and
 * setCredentials stores only non-null results.
 */
package app.seed

import org.json.JSONObject

object TurnCache {
    private val STUN_URLS = listOf(
        "stun:stun.l.google.com:19302",
        "stun:stun1.l.google.com:19302",
    )

    /**
     * Volatile so a write on one thread is seen by readers on others; the field is only ever
     * replaced whole.
     */
    @Volatile
    private var credentials: TurnCredentials? = null

    fun setCredentials(newCredentials: TurnCredentials?) {
        // A null argument is ignored, so a failed parse never clears stored credentials.
        if (newCredentials != null) credentials = newCredentials
    }

    fun parseCredentials(json: JSONObject?): TurnCredentials? {
        json ?: return null
        val array = json.optJSONArray("urls") ?: return null
        val urls = buildList {
            for (index in 0 until array.length()) {
                val url = array.optString(index)
                // This keeps both "turn:" and "turns:" entries and drops STUN ones.
                if (url.startsWith("turn")) add(url)
            }
        }
        return createCredentials(
            urls = urls,
            usuario = json.optString("username", ""),
            clave = json.optString("credential", ""),
            expirySeconds = json.optLong("caduca", 0L),
        )
    }

    fun getCachedCredentials(nowSecondsSinceEpoch: Long = System.currentTimeMillis() / 1000L): TurnCredentials? {
        val cached = credentials ?: return null
        // Example: expiry 10,000 and now 9,500 leave 500 s, under the 600 s window, so null is
        // returned.
        return cached.takeIf { it.expirySeconds - nowSecondsSinceEpoch > EXPIRY_SAFETY_WINDOW_SECONDS }
    }

    fun hasFreshCredentials(
        nowSecondsSinceEpoch: Long = System.currentTimeMillis() / 1000L,
    ): Boolean {
        val cached = credentials ?: return false
        // True when more than 7,200 s remain; false when less remain or nothing is stored.
        return (cached.expirySeconds - nowSecondsSinceEpoch) > REFRESH_WINDOW_SECONDS
    }

    fun getStunUrls(): List<String> = STUN_URLS

    fun createCredentials(
        urls: List<String>,
        usuario: String,
        clave: String,
        expirySeconds: Long,
    ): TurnCredentials? {
        if (urls.isEmpty() || usuario.isEmpty() || clave.isEmpty() || expirySeconds <= 0L) {
            return null
        }

        return TurnCredentials(
            urls = urls,
            username = usuario,
            password = clave,
            expirySeconds = expirySeconds,
        )
    }

    private const val EXPIRY_SAFETY_WINDOW_SECONDS = 10L * 60L
    private const val REFRESH_WINDOW_SECONDS = 2L * 60L * 60L
}
