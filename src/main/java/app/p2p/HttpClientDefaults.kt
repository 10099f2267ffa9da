/*
 * Common setup for the P2P HTTP clients and AppConfig's shared client: connect and read timeouts.
 * Callers override the timeouts they need.
 */
package app.p2p

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object HttpClientDefaults {
    /** Aplica los ajustes comunes al [builder] y lo devuelve. */
    fun configure(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(20L, TimeUnit.SECONDS)
}
