/*
 * The SponsorBlock segments of a music video: the parts that aren't music (talk, sponsor reads,
 * self-promotion, "subscribe" asks) as the SponsorBlock API's skipSegments call lists them for the
 * enabled categories. -Dklang.sponsorblock.host points it at another server (README, Stand-ins).
 */
package com.drameto.desktop

import com.drameto.data.Http
import java.io.IOException
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

object SponsorBlock {
    private val host: String get() = System.getProperty("klang.sponsorblock.host") ?: "https://sponsor.ajay.app"

    /**
     * Start and end (ms) of each segment of [videoId] in [categories]: none when the video has
     * none (404), and none timed against another cut than the [lengthMs] that plays.
     */
    fun segments(videoId: String, categories: Set<String>, lengthMs: Long): List<LongRange> {
        val url = "$host/api/skipSegments".toHttpUrl().newBuilder()
            .addQueryParameter("videoID", videoId)
            .addQueryParameter("categories", JsonArray(categories.map(::JsonPrimitive)).toString())
            .build()
        val text = Http.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (r.code == 404) return emptyList()
            if (!r.isSuccessful) throw IOException("SponsorBlock answered ${r.code}")
            r.body.string()
        }
        return Json.parseToJsonElement(text).jsonArray.map { it.jsonObject }
            .filter { s -> (s["videoDuration"]?.jsonPrimitive?.doubleOrNull ?: 0.0).let { it <= 0 || abs(it * 1000 - lengthMs) <= 2_000 } }
            .map { s -> s["segment"]!!.jsonArray.let { (it[0].jsonPrimitive.double * 1000).toLong()..(it[1].jsonPrimitive.double * 1000).toLong() } }
    }
}
