/*
 * Completes the suspended coroutine exactly once per call, with either the fully read response or
 * the I/O failure, so OkHttp's callback thread never hands an open response to the coroutine.
 */
package com.drameto.data.sync

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Bridges one OkHttp call to its coroutine: resumes with the raw response
 *  (status, `Retry-After` header and body), or with the `IOException` that
 *  failed the call or the read of its body. */
internal class RawCallback(private val cont: CancellableContinuation<HttpKlangApi.Raw>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        cont.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // use closes the response even when reading the body throws, so the connection is
            // released before the coroutine resumes either way.
            val raw = response.use { HttpKlangApi.Raw(it.code, it.header("Retry-After"), it.body.string()) }
            cont.resume(raw)
        } catch (e: IOException) {
            cont.resumeWithException(e)
        }
    }
}
