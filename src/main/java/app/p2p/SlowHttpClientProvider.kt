/*
 * Builds a client from HttpClientDefaults with a one-minute read timeout, and leaves the other
 * timeouts as that setup gives them.
 */
package app.p2p

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object SlowHttpClientProvider : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = HttpClientDefaults.configure(OkHttpClient.Builder())
        .readTimeout(1L, TimeUnit.MINUTES)
        .build()
}
