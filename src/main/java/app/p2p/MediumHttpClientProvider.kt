/*
 * Derives a client from P2PManager.cdnClient, setting both the connect and read timeouts to 5 s.
 */
package app.p2p

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object MediumHttpClientProvider : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = P2PManager.cdnClient.newBuilder()
        .connectTimeout(5L, TimeUnit.SECONDS)
        .readTimeout(5L, TimeUnit.SECONDS)
        .build()
}
