/*
 * Fetches time-synced lyrics for a track from several interchangeable HTTP mirrors of one lyrics
 * service and turns the JSON answer into a Lyrics.Synced value. lookup first gives the mirror
 * remembered in lastGood a short head start, then falls back to race, which launches ask on every
 * other mirror at once and takes the first non-null result. ask builds the query, runs the
 * blocking HTTP call and hands the body to parse. parse rejects answers for the wrong song and
 * builds lines, word timings, backing lines, voice sides and song parts. lastGood is the only
 * state shared between lookups.
 */
package com.drameto.data.lyrics

import com.drameto.data.Http
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * LyricsPlus lyrics backend. The mirrors (`<mirror>/v2/lyrics/get`) are asked in parallel
 * and the first one with a matching answer wins. The response's `metadata.totalDuration`
 * must match the track's duration within [TOLERANCE_MS], or it's treated as a wrong song.
 */
object LyricsPlus {
    /**
     * All of these are launched at once in race, so list order only sets launch order; lastGood
     * always holds one of these entries.
     */
    private val SERVERS: List<String> = listOf(
        "https://lyricsplus.binimum.org",
        "https://lyricsplus.prjktla.my.id",
        "https://lyricsplus.prjktla.workers.dev",
        "https://lyricsplus-seven.vercel.app",
        "https://lyrics-plus-backend.vercel.app",
    )
    // The last mirror that answered; it gets asked first on the next lookup.
    private val lastGood = AtomicReference<String?>(null)

    /**
     * Read from Http on every request rather than captured once.
     */
    private val userAgent get() = Http.userAgent

    /**
     * Gives the last good mirror a head start of [HEAD_START_MS], then races the rest,
     * returning the first that holds the track (or null if none do).
     */
    suspend fun lookup(
        title: String?,
        artist: String?,
        durationMs: Long,
        album: String? = null,
    ): Lyrics? {
        val c = TrackNameCleaner.clean(title, artist)
        // If the remembered mirror misses, times out or throws here, it is left out of the race
        // below and is not asked again in this lookup.
        val stable = lastGood.get()
        if (stable != null) {
            // withTimeoutOrNull cancels the ask after HEAD_START_MS, so quick is null on timeout,
            // on an exception swallowed by runCatching, or on a mirror with no usable lyrics.
            val quick = withTimeoutOrNull(HEAD_START_MS) {
                runCatching { ask(stable, c, durationMs, album) }.getOrNull()
            }
            if (quick != null) return quick
        }
        return race(servers = SERVERS.filter { it != stable }, c, durationMs, album)
    }

    // One mirror's failure must not decide the race; the first non-null answer wins.
    private suspend fun race(
        servers: List<String>,
        c: TrackNameCleaner.Cleaned,
        durationMs: Long,
        album: String?,
    ): Lyrics? {
        // A fresh scope per race, so cancelling it in finally stops only this race's requests;
        // SupervisorJob keeps one child's failure from cancelling its siblings.
        val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO,
        )
        // Completed with null once every mirror has missed, so the await doesn't wait
        // out the whole budget.
        val winner = CompletableDeferred<Lyrics?>()
        // Guarded by lock because the launched coroutines run in parallel on the IO dispatcher;
        // with four mirrors that all miss, the fourth to finish sees 0 and completes winner with
        // null.
        var remaining = servers.size
        val lock = Any()
        for (server in servers) {
            scope.launch {
                val found = runCatching { ask(server, c, durationMs, album) }.getOrNull()
                synchronized(lock) {
                    remaining--
                    if (found != null) winner.complete(found)
                    else if (remaining == 0) winner.complete(null)
                }
            }
        }
        return try {
            withTimeoutOrNull(BUDGET_MS) { winner.await() }
        } finally {
            // Runs whether a winner came, the budget ran out or the caller was cancelled; losing
            // requests are cancelled, and runInterruptible lets that interrupt their blocking
            // calls.
            scope.cancel()
        }
    }

    /**
     * Ask one mirror and check it's the right song. Null when the mirror answers
     * unsuccessfully or with no usable lyrics; a mirror that answers gets remembered.
     */
    private suspend fun ask(
        server: String,
        c: TrackNameCleaner.Cleaned,
        durationMs: Long,
        album: String?,
    ): Lyrics? {
        val url: HttpUrl = "$server/v2/lyrics/get".toHttpUrl().newBuilder()
            .addQueryParameter("title", c.title)
            .addQueryParameter("artist", c.artist)
            .apply {
                // Duration is sent in whole seconds, truncated: 215_900 ms becomes "215"; a zero
                // or negative duration omits the parameter.
                if (durationMs > 0) addQueryParameter("duration", (durationMs / 1000).toString())
                if (!album.isNullOrBlank()) {
                    addQueryParameter("album", album)
                }
            }
            .build()
        // runInterruptible moves the blocking execute onto IO and turns coroutine cancellation
        // into a thread interrupt; a non-2xx response yields null and makes ask return null.
        val body = runInterruptible(Dispatchers.IO) {
            Http.client.newCall(
                Request.Builder().url(url).header("User-Agent", userAgent).build(),
            ).execute().use { if (it.isSuccessful) it.body.string() else null }
        } ?: return null
        val found = parse(body, durationMs, c.title)
        // Only a mirror whose answer passed parse is remembered, so a mirror that replies with
        // nothing usable never becomes the head-start mirror.
        if (found != null) lastGood.set(server)
        return found
    }

    internal fun parse(body: String, durationMs: Long, title: String? = null): Lyrics? {
        // Malformed JSON or a top-level value that is not an object gives null rather than an
        // exception.
        val root = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
        val meta = root["metadata"] as? JsonObject
        val total = (meta?.get("totalDuration") as? JsonPrimitive)?.contentOrNull
            ?.let { Ttml.time(it) }
        // Reject a wrong-song response by duration.
        if (durationMs > 0 && total != null && total > 0 && abs(total - durationMs) > TOLERANCE_MS) {
            // For example, durationMs 200_000 and a total of 209_000 differ by 9_000, over
            // TOLERANCE_MS, so the answer is dropped; the check is skipped when either duration is
            // missing or not positive.
            return null
        }
        // Reject a wrong-song response by title.
        if (title != null && !com.drameto.data.lyrics.LyricsQuality.sameTitle(
                title,
                (meta?.get("title") as? JsonPrimitive)?.contentOrNull,
            )
        ) return null

        // A missing or non-array lyrics field gives no lines, which ends in a null result at the
        // empty check below.
        val lines = (root["lyrics"] as? JsonArray ?: JsonArray(emptyList()))
            .filterIsInstance<JsonObject>()
        val word = (root["type"] as? JsonPrimitive)?.contentOrNull.equals("Word", true)
        val voices = voicesOf(meta?.get("agents") as? JsonObject)

        val synced = lines.mapIndexedNotNull { i, ln ->
            val start = long(ln, "time") ?: return@mapIndexedNotNull null
            // Fall back to the next line's start when duration is absent.
            val next = lines.getOrNull(i + 1)?.let { long(it, "time") }
            // End is start plus duration when given, else the next line's start, else a fixed 4000
            // past start; a line at 10_000 with no duration and a next line at 13_500 ends at
            // 13_500.
            val end = long(ln, "duration")?.let { start + it } ?: next ?: (start + 4000)
            // Syllables marked isBackground make up the backing line; the rest are the lead words.
            val syllables = (ln["syllabus"] as? JsonArray ?: JsonArray(emptyList()))
                .filterIsInstance<JsonObject>()
            val (backing, lead) = syllables.partition {
                (it["isBackground"] as? JsonPrimitive)?.booleanOrNull == true
            }
            // Syllables lacking text or time are dropped, a missing duration makes a zero-length
            // word, and blank texts are filtered out.
            val syls = lead.mapNotNull {
                val text = (it["text"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                val t = long(it, "time") ?: return@mapNotNull null
                LyricWord(text, t, t + (long(it, "duration") ?: 0))
            }.filter { it.text.isNotBlank() }
            // Word timing wins over the line text.
            val raw = if (syls.isNotEmpty()) syls.joinToString("") { it.text }
                      else (ln["text"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            // Syllables are joined with no separator, so spacing comes from their own texts; runs
            // of whitespace collapse to one space, and a line left empty is dropped.
            val text = raw.replace(Regex("\\s+"), " ").trim()
            if (text.isEmpty()) return@mapIndexedNotNull null
            val backingLine = backing.joinToString("") { (it["text"] as? JsonPrimitive)?.contentOrNull.orEmpty() }
                .replace(Regex("\\s+"), " ").trim().ifEmpty { null }
            // Voice side: element.singer names a key in metadata.agents.
            val singer = ((ln["element"] as? JsonObject)?.get("singer") as? JsonPrimitive)?.contentOrNull
            // A missing singer or one not named in agents falls back to voice side 0.
            val voice = voices[singer] ?: 0
            // Per-word timing is kept only when the answer's type is Word (any case) and at least
            // two lead syllables survived; otherwise LrcParser.spreadWords builds the words from
            // the text and the line span.
            if (word && syls.size >= 2) {
                LyricLine(start, end, text, syls, true, voice, backingLine)
            } else {
                // No word timing: words are spread over the line.
                LyricLine(start, end, text, LrcParser.spreadWords(text, start, end), false, voice, backingLine)
            }
        }
        // An answer with no line that has both a time and text counts as no lyrics.
        if (synced.isEmpty()) return null

        val parts = (meta?.get("songParts") as? JsonArray ?: JsonArray(emptyList()))
            .filterIsInstance<JsonObject>()
            .mapNotNull { p ->
                val t = long(p, "time") ?: return@mapNotNull null
                // A part without a duration gets zero length; a missing name becomes an empty
                // string.
                SongPart(
                    (p["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    t, t + (long(p, "duration") ?: 0),
                )
            }
        // A missing or non-positive total duration is stored as 0.
        return Lyrics.Synced(synced, "LyricsPlus", parts, total?.takeIf { it > 0 } ?: 0)
    }

    /**
     * Singers named in `metadata.agents` map to voice sides: groups to 2, people
     * alternating 0 and 1 in order.
     */
    internal fun voicesOf(agents: JsonObject?): Map<String, Int> {
        // Voice sides follow the agents' key order; a "group" agent gets 2 without advancing the
        // person count.
        if (agents == null) return emptyMap()
        var persons = 0
        return agents.mapValues { (_, agent) ->
            val type = ((agent as? JsonObject)?.get("type") as? JsonPrimitive)?.contentOrNull
            // Traced: the first person sees persons become 1 and gets 0, the second sees 2 and
            // gets 1, the third 0 again.
            if (type == "group") 2 else (persons++ % 2) * 0 + if (persons % 2 == 1) 0 else 1
        }
    }

    /**
     * Absent keys, non-primitive values and non-integer content all give null.
     */
    private fun long(o: JsonObject, k: String): Long? = (o[k] as? JsonPrimitive)?.longOrNull

    /**
     * Allowed gap between the answer's total duration and the track's duration before parse treats
     * it as a different song.
     */
    private const val TOLERANCE_MS = 8_000L
    /** Head start for the last good mirror before the race opens (see [lookup]). */
    private const val HEAD_START_MS = 2500L
    /** How long the race waits for a winner. */
    private const val BUDGET_MS = 9_000L

    private val json = Json { ignoreUnknownKeys = true }
}
