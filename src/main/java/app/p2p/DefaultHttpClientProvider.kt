/*
 * Builds a new general OkHttpClient from HttpClientDefaults with 10 s connect, 60 s write and 30 s
 * read timeouts.
 */
package app.p2p

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object DefaultHttpClientProvider : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = HttpClientDefaults.configure(OkHttpClient.Builder())
        .connectTimeout(10L, TimeUnit.SECONDS)
        .writeTimeout(60L, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
}
