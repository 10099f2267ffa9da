/*
 * Cancels the wrapped HTTP call, whatever Throwable is passed in.
 */
package app.p2p

import okhttp3.Call

private class CancelCallHandler(
    private val call: Call,
) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        call.cancel()
    }
}
