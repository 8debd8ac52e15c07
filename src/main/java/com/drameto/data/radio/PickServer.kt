/*
 * Chooses a reachable mirror, records it in Radio.server, and throws IOException when every host
 * fails.
 */
package com.drameto.data.radio

import com.drameto.data.Http
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.IOException

/**
 * Tries the mirrors in random order and keeps the first one whose stats
 * endpoint answers successfully.
 */
private object PickServer {
    fun run(): String {
        // shuffled makes a fresh random order on each call, so repeated calls can settle on
        // different mirrors.
        for (host in Radio.SERVERS.shuffled()) {
            // Connection errors become false, so one dead mirror only moves the loop to the next.
            val ok = runCatching {
                Http.client.newCall(Radio.request("https://$host/json/stats".toHttpUrl()))
                    .execute().use { it.isSuccessful }
            }.getOrDefault(false)
            if (ok) return host.also { Radio.server = it }
        }
        throw IOException("Radio Browser isn't answering")
    }
}
