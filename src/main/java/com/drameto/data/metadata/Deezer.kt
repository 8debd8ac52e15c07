/*
 * Queries the Deezer public API over HTTP and turns its JSON into Track values. search and track
 * build URLs and fetch them through get, which runs the blocking call off the caller's thread and
 * yields null on any failure. Every track object passes through trackOf, so callers get an empty
 * list or null instead of an exception.
 */
package com.drameto.data.metadata

import com.drameto.data.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Deezer public API client, used without auth. Provides the ISRC, cover art
 * and a clean title.
 */
object Deezer {
    private const val API = "https://api.deezer.com"
    private val json = Json { ignoreUnknownKeys = true }

    data class Track(
        val id: Long,
        val title: String,
        val artist: String,
        val durationS: Long,
        val isrc: String?,
        val coverUrl: String?,
    )

    suspend fun search(query: String, limit: Int = 10): List<Track> {
        /**
         * The URL builder percent-encodes the query, so spaces or ampersands in it stay inside the
         * q parameter.
         */
        val url = "$API/search".toHttpUrl().newBuilder()
            .addQueryParameter("q", query)
            .addQueryParameter("limit", limit.toString())
            .build().toString()
        val body = get(url) ?: return emptyList()
        return parseSearch(body)
    }

    /** Full track (incl. ISRC) by Deezer id. */
    suspend fun track(id: Long): Track? {
        val body = get("$API/track/$id") ?: return null
        // A malformed body or a root that is not an object gives null.
        return runCatching { json.parseToJsonElement(body) as? JsonObject }
            .getOrNull()?.let { trackOf(it) }
    }

    internal fun parseSearch(body: String): List<Track> {
        val root = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()
        // A missing or non-array data field gives an empty list, and non-object elements are
        // dropped.
        val arr = root?.get("data") as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            trackOf(o)
        }
    }

    private fun trackOf(o: JsonObject): Track? {
        // A response carrying an error field counts as no track.
        if (o["error"] != null) return null
        val id = o["id"]?.jsonPrimitive?.longOrNull ?: return null
        val title = o["title"]?.jsonPrimitive?.contentOrNull ?: return null
        // Artist and duration default to empty and zero, but id and title are required.
        val artist = (o["artist"] as? JsonObject)?.get("name")?.jsonPrimitive?.contentOrNull ?: ""
        val cover = (o["album"] as? JsonObject)?.get("cover_xl")?.jsonPrimitive?.contentOrNull
        val duration = o["duration"]?.jsonPrimitive?.longOrNull ?: 0L
        // A blank ISRC becomes null, so callers check only for null.
        val isrc = o["isrc"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        return Track(id, title, artist, duration, isrc, cover)
    }

    /**
     * runInterruptible lets coroutine cancellation interrupt the blocking execute, and runCatching
     * turns network errors into null.
     */
    private suspend fun get(url: String): String? = runInterruptible(Dispatchers.IO) {
        runCatching {
            Http.client.newCall(Request.Builder().url(url).build()).execute().use {
                if (it.isSuccessful) it.body.string() else null
            }
        }.getOrNull()
    }
}
