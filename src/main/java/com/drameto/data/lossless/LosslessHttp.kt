/*
 * Plain GET requests for the catalogue look-ups beside the lossless sources (for instance the
 * iTunes artist search): the body as text, or an IOException for a failed answer.
 */
package com.drameto.data.lossless

import com.drameto.data.Http
import java.io.IOException
import okhttp3.Request

/** Text GETs through the app's HTTP client. */
object LosslessHttp {

    /** The body of [url]; throws IOException when the answer isn't a success. */
    fun text(url: String): String =
        Http.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code} from ${r.request.url.host}")
            r.body.string()
        }
}
