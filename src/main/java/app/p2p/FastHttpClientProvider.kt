/*
 * Derives a client from P2PManager.cdnClient, tightening the connect timeout to 4 s and the read
 * timeout to 6 s.
 */
package app.p2p

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object FastHttpClientProvider : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = P2PManager.cdnClient.newBuilder()
        .connectTimeout(4L, TimeUnit.SECONDS)
        .readTimeout(6L, TimeUnit.SECONDS)
        .build()
}
