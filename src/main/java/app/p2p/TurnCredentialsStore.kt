/*
 * Keeps one cached set of TURN credentials alongside a fixed STUN list. parseCredentials reads a
 * JSON object and passes its fields to createCredentials, which rejects any incomplete set.
 * setCredentials stores only non-null values, so passing null never clears the cache. Freshness
 * uses two thresholds, so between 600 s and 7200 s before expiry the credentials are both returned
 * as fresh and reported as expiring soon.
 */
package app.p2p

import org.json.JSONObject

/**
 * Cached TURN server credentials.
 *
 * [getFreshCredentials] returns null if credentials are missing or expire within
 * 600 seconds.
 * [expiresSoon] returns true if credentials expire within 7200 seconds.
 */
object TurnCredentialsStore {

    val stunServers = listOf(
        "stun:stun.l.google.com:19302",
        "stun:stun1.l.google.com:19302",
    )

    @Volatile private var cachedCredentials: CredencialesTurn? = null

    fun setCredentials(creds: CredencialesTurn?) {
        if (creds != null) cachedCredentials = creds
    }

    fun expiresSoon(nowSeconds: Long = System.currentTimeMillis() / 1000): Boolean {
        val creds = cachedCredentials ?: return false
        return (creds.caducaSeg - nowSeconds) < 7200L
    }

    fun parseCredentials(json: JSONObject?): CredencialesTurn? {
        if (json == null) return null
        val urlsArr = json.optJSONArray("urls") ?: return null
        val urls = mutableListOf<String>()
        for (i in 0 until urlsArr.length()) {
            val u = urlsArr.optString(i)
            // Keeps only entries containing "turn". Missing username, credential or caduca fields
            // become empty or 0 and are then rejected.
            if (u.contains("turn")) urls.add(u)
        }
        return createCredentials(
            urls,
            json.optString("username", ""),
            json.optString("credential", ""),
            json.optLong("caduca", 0L),
        )
    }

    fun createCredentials(
        urls: List<String>,
        usuario: String,
        clave: String,
        expirySeconds: Long,
    ): CredencialesTurn? {
        if (urls.isEmpty() || usuario.isEmpty() || clave.isEmpty() || expirySeconds <= 0L) return null
        return CredencialesTurn(urls, usuario, clave, expirySeconds)
    }

    fun getFreshCredentials(nowSeconds: Long = System.currentTimeMillis() / 1000): CredencialesTurn? {
        val creds = cachedCredentials ?: return null
        // Example: expiry at now + 600 returns null, and now + 601 returns the credentials.
        return if (creds.caducaSeg - nowSeconds > 600L) creds else null
    }
}
