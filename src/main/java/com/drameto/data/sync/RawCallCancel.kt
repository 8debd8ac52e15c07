/*
 * Wraps an OkHttp call as a cancellation handler: any cause cancels the call.
 */
package com.drameto.data.sync

import okhttp3.Call

/** Cancels the OkHttp call when the coroutine waiting on it is cancelled. */
internal class RawCallCancel(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
