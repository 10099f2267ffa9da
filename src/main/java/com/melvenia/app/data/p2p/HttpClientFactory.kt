/*
 * Builds a new OkHttp client on each call, with a 10 s connect timeout, a 60 s write timeout and a
 * 20 s read timeout.
 */
package com.melvenia.app.data.p2p

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object HttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(20L, TimeUnit.SECONDS).build()
}
