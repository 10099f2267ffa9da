/*
 * Passes the call, offset and body reader straight to fetchOrigin.
 */
package app.p2p

import okhttp3.Call
import okio.BufferedSource

internal suspend fun P2PManager.fetchOriginJob(call: Call, offset: Int, block: (BufferedSource) -> Unit) = fetchOrigin(call, offset, block)
