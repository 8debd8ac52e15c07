/*
 * Fetches synced lyrics for a YouTube video id from the SimpMusic lyrics API and turns the JSON
 * reply into a Lyrics value. lookup checks the id, request builds the GET, and parse filters
 * entries by video id and duration, orders them by closeness to the playback length, and keeps the
 * best-ranked result. richLines reads per-word timing data, falling back to LRC parsing or evenly
 * spread words. The shared client is built lazily from Http.client with an 8-second call timeout.
 */
package com.drameto.data.lyrics

import com.drameto.data.Http
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * SimpMusic community rich-sync lyrics, keyed by the same YouTube video id used for playback.
 */
object SimpMusic {
    private const val BASE = "https://api-lyrics.simpmusic.org/v1/"
    private const val SOURCE = "SimpMusic"

    /**
     * When a playback length is known, an entry whose duration is off by more than this is
     * dropped: a 200 s entry against a 209,000 ms track is 9,000 ms off and is rejected.
     */
    private const val TOLERANCE_MS = 8_000L
    private val VIDEO_ID = Regex("[A-Za-z0-9_-]{11}")

    private val json = Json { ignoreUnknownKeys = true }

    private val client: OkHttpClient by lazy {
        Http.client.newBuilder().callTimeout(8, TimeUnit.SECONDS).build()
    }

    /** Fetch lyrics for [videoId]; returns null when the id is not an 11-character video id. */
    fun lookup(videoId: String, durationMs: Long): Lyrics? {
        // The id is checked before the lazy client is touched, so a bad id never builds it.
        if (!VIDEO_ID.matches(videoId)) return null
        return lookup(videoId, durationMs, client)
    }

    internal fun lookup(videoId: String, durationMs: Long, httpClient: OkHttpClient): Lyrics? {
        val request = request(videoId) ?: return null
        // use closes the response on every path, including the early null return for 404 and 204,
        // which mean no lyrics exist.
        return httpClient.newCall(request).execute().use { response ->
            if (response.code == 404 || response.code == 204) return null
            // Other failures throw, so callers can tell an outage from a missing entry.
            if (!response.isSuccessful) throw IOException("SimpMusic answered ${response.code}")
            parse(response.body.string(), videoId, durationMs)
        }
    }

    internal fun request(videoId: String): Request? {
        if (!VIDEO_ID.matches(videoId)) return null
        val url = BASE.toHttpUrl().newBuilder().addPathSegment(videoId).build()
        return Request.Builder()
            .url(url)
            .header("User-Agent", "SimpMusicLyrics/1.0")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()
    }

    internal fun parse(body: String, videoId: String, durationMs: Long): Lyrics? {
        // A body that is not valid JSON, or is not an object, yields null instead of an exception.
        val root = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
        val success = (root["success"] as? JsonPrimitive)?.booleanOrNull
        val type = str(root, "type")
        // A reply counts only if success is true or type is "success" and neither contradicts the
        // other; a reply with neither field fails the second check.
        if (success == false || (type != null && type != "success")) return null
        if (success != true && type != "success") return null

        val data = (root["data"] as? JsonArray).orEmpty()
        // A length of zero or below means none is known, so duration filtering and ordering are
        // skipped.
        val hints = durationMs > 0
        var best: Lyrics? = null
        data.filterIsInstance<JsonObject>()
            .filter { val id = str(it, "videoId"); id == null || id == videoId }
            .filter { item ->
                val seconds = num(item, "durationSeconds") ?: num(item, "duration")
                // Entries with no duration or a zero duration pass; negative, NaN or infinite
                // durations are dropped.
                seconds == null || (seconds.isFinite() && seconds >= 0.0 &&
                    (!hints || seconds == 0.0 || abs(seconds * 1_000 - durationMs) <= TOLERANCE_MS))
            }
            .sortedBy { item ->
                val seconds = num(item, "durationSeconds") ?: num(item, "duration")
                // The sort is stable, so without a length the server order is kept; entries
                // without a positive duration sort last.
                when {
                    !hints -> 0.0
                    seconds != null && seconds > 0.0 -> abs(seconds * 1_000 - durationMs)
                    else -> Double.MAX_VALUE
                }
            }
            .forEach { item ->
                val rich = str(item, "richSyncLyrics")?.let { richLines(it, durationMs) }.orEmpty()
                val synced = str(item, "syncedLyrics")?.let { LrcParser.parse(it, durationMs) }.orEmpty()
                val recordingDuration = (num(item, "durationSeconds") ?: num(item, "duration"))
                    ?.takeIf { it > 0.0 }?.let(::ms) ?: 0L
                listOf(rich, synced).forEach { lines ->
                    if (lines.isEmpty()) return@forEach
                    val candidate = Lyrics.Synced(
                        lines = lines,
                        source = SOURCE,
                        recordingMs = recordingDuration,
                    )
                    // Because the comparison is strict, an earlier, closer entry wins ties, and
                    // rich lines, tried first, beat synced lines of equal rank.
                    if (rank(candidate) > rank(best)) best = candidate
                }
                val plain = (str(item, "plainLyric") ?: str(item, "plainLyrics"))?.trim()
                    ?.takeIf { it.isNotEmpty() }
                // Plain text only fills an empty slot; a later synced candidate still replaces it
                // through rank.
                if (best == null && plain != null) best = Lyrics.Plain(plain, SOURCE)
            }
        return best
    }

    private fun richLines(value: String, durationMs: Long): List<LyricLine> {
        // A value that is not a JSON array is read as LRC text.
        val array = runCatching { json.parseToJsonElement(value) as? JsonArray }.getOrNull()
            ?: return LrcParser.parse(value, durationMs)
        return array.filterIsInstance<JsonObject>().mapNotNull { item ->
            val start = num(item, "ts")?.let(::ms) ?: return@mapNotNull null
            // Lines missing a start, or whose end is not after the start, are dropped.
            val end = num(item, "te")?.let(::ms)?.takeIf { it > start } ?: return@mapNotNull null
            val tokens = (item["l"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            val drafts = tokens.mapNotNull { token ->
                val text = str(token, "c") ?: return@mapNotNull null
                val offset = num(token, "o")?.let(::ms) ?: return@mapNotNull null
                // Offsets are relative to the line start; a token at or past the line end is
                // discarded, which then fails the contiguity check.
                if (offset >= end - start) null else LyricWord(text, start + offset, end)
            }
            val exactSegmentation = str(item, "x")?.takeIf { it.isNotBlank() }
                ?: tokens.joinToString("") { str(it, "c") ?: "" }
            val lineText = exactSegmentation.trim()
            if (lineText.isEmpty()) return@mapNotNull null

            // Word timings are kept only when every token is timed and starts are in order;
            // otherwise the words are spread over the line.
            val isContiguous = drafts.isNotEmpty() && drafts.size == tokens.size &&
                drafts.zipWithNext().all { (current, next) -> current.startMs <= next.startMs }
            // Each word ends where the next starts and the last ends with the line: a line from
            // 1000 to 3000 with offsets 0 and 800 gives 1000–1800 and 1800–3000. Blank tokens
            // still set their neighbour's end before being filtered out.
            val words = if (isContiguous) {
                drafts.mapIndexed { index, word ->
                    word.copy(endMs = drafts.getOrNull(index + 1)?.startMs ?: end)
                }.filter { it.text.isNotBlank() }
            } else {
                emptyList()
            }
            // With no timed words, words are spread evenly and wordSynced is false.
            LyricLine(
                startMs = start,
                endMs = end,
                text = lineText,
                words = words.ifEmpty { LrcParser.spreadWords(lineText, start, end) },
                wordSynced = words.isNotEmpty(),
            )
        }.sortedBy { it.startMs }
    }

    /**
     * Higher is better: word-synced beats line-synced, which beats plain.
     */
    private fun rank(lyrics: Lyrics?): Int = when (lyrics) {
        null -> 0
        is Lyrics.Plain -> 1
        is Lyrics.Synced -> if (lyrics.lines.any { it.wordSynced }) 3 else 2
    }

    /**
     * Converts seconds to milliseconds only for finite values from 0 to 86,400; 12.345 gives
     * 12345, anything else gives null.
     */
    private fun ms(value: Double): Long? =
        if (value.isFinite() && value >= 0.0 && value <= 86_400.0) (value * 1_000).toLong() else null

    private fun str(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Null when the key is missing, not a primitive, or not numeric.
     */
    private fun num(obj: JsonObject, key: String): Double? =
        (obj[key] as? JsonPrimitive)?.doubleOrNull
}
