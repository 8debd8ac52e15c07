/*
 * Finds a song on JioSaavn and returns its 320 kbps stream address: a search by title and artist
 * on JioSaavn's web API, a match on title, artists and length (the rule the lossless add-ons use,
 * Addons.matches), and the media address the result carries (none when the service gives it only
 * in a form this code can't open); search gives the plain results
 * (JioSaavnRadio uses them). The host is
 * https://www.jiosaavn.com unless the system property klang.jiosaavn.host names another.
 */
package com.drameto.desktop

import com.drameto.data.Http
import com.drameto.data.addons.AddonTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/** JioSaavn as another source of a song. */
object JioSaavn {
    /** The song being looked for, as the other sources are asked for it. */
    data class Wanted(val title: String, val artist: String, val albumName: String?, val durationSec: Double)

    private val host: String get() = System.getProperty("klang.jiosaavn.host", "https://www.jiosaavn.com")

    /** The stream address of the matching song, or null when JioSaavn has none. */
    suspend fun find(w: Wanted): String? = withContext(Dispatchers.IO) {
        for ((track, media) in results("${w.title} ${w.artist}")) {
            if (!Addons.matches(w, track)) continue
            if (media.isEmpty()) continue
            return@withContext media.replace("_96.mp4", "_320.mp4")
        }
        null
    }

    /** The songs JioSaavn's search finds for [query] (no stream addresses); empty when it answers nothing. */
    suspend fun search(query: String): List<AddonTrack> = withContext(Dispatchers.IO) { results(query).map { it.first } }

    /** Search results with their media address ("" when absent). */
    private fun results(query: String): List<Pair<AddonTrack, String>> {
        val url = "$host/api.php".toHttpUrl().newBuilder()
            .addQueryParameter("__call", "search.getResults")
            .addQueryParameter("q", query)
            .addQueryParameter("p", "1")
            .addQueryParameter("n", "10")
            .addQueryParameter("_format", "json")
            .addQueryParameter("_marker", "0")
            .addQueryParameter("api_version", "4")
            .addQueryParameter("ctx", "web6dot0")
            .build()
        val text = Http.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) return emptyList()
            r.body.string()
        }
        val results = JSONObject(text).optJSONArray("results") ?: return emptyList()
        return (0 until results.length()).mapNotNull { i ->
            val item = results.optJSONObject(i) ?: return@mapNotNull null
            val info = item.optJSONObject("more_info") ?: return@mapNotNull null
            val artists = info.optJSONObject("artistMap")?.optJSONArray("primary_artists")
                ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("name") } }
                ?.joinToString(", ")?.let(::unescape)
                ?: unescape(item.optString("subtitle").substringBefore(" - "))
            AddonTrack(
                id = item.optString("id"),
                title = unescape(item.optString("title")),
                artist = artists,
                album = info.optString("album").takeIf { it.isNotEmpty() }?.let(::unescape),
                durationMs = (info.optString("duration").toLongOrNull() ?: 0L) * 1000,
                artwork = null,
                streamUrl = null,
                format = "aac",
            ) to info.optString("media_url")
        }
    }

    private fun unescape(s: String): String =
        s.replace("&quot;", "\"").replace("&#039;", "'").replace("&amp;", "&")
}
