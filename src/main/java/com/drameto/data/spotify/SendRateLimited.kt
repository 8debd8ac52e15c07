/*
 * Runs beforeSend, then executes the request on the IO dispatcher, interruptibly, and packs the
 * status, the body text (empty if absent) and Retry-After into a Reply.
 */
package com.drameto.data.spotify

import com.drameto.data.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okhttp3.Request

internal suspend fun sendRateLimited(
    beforeSend: () -> Unit,
    request: Request,
): SpotifyRateLimit.Reply {
    beforeSend()
    return runInterruptible(Dispatchers.IO) {
        Http.client.newCall(request).execute().use {
            SpotifyRateLimit.Reply(
                it.code,
                it.body?.string().orEmpty(),
                it.header("Retry-After"),
            )
        }
    }
}
