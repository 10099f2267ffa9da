/*
 * POSTs the bytes as an octet stream and adds their length to the shared counter only on a 2xx
 * response.
 */
package com.melvenia.app.data.p2p

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.atomic.AtomicLong

internal suspend fun uploadRequest(url: String, bytes: ByteArray, bytesUploaded: AtomicLong) {
    val request = Request.Builder().url(url).post(bytes.toRequestBody("application/octet-stream".toMediaType())).build()
    // Execute throws on a network failure, which leaves the counter unchanged; use closes the
    // response in either case.
    SeedManager.httpClient.newCall(request).execute().use {
        if (it.isSuccessful) bytesUploaded.addAndGet(bytes.size.toLong())
    }
}
