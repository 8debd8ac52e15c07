/*
 * Finds the lyrics for a song. Every enabled source in the user's order is asked at once; each
 * answer is kept (found, or known to be missing) so the retries lyricsUpdates makes only ask the
 * sources that failed or had not answered yet. The answers are tidied, checked against the song
 * (LyricsQuality.problem), and one is chosen by rank and order (LyricsQuality.choose); its word
 * timing is kept only when trusted, and an offset read off the other answers is attached. Also
 * holds the LRCLIB client that LyricsRepositoryLookup drives, and the offline lyrics read.
 */
package com.drameto.data.lyrics

import com.drameto.data.Http
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.LyricsSource
import com.drameto.data.storage.readSealedText
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** Lyrics for a song, from every source the user allows. */
object LyricsRepository {

    /** Waits before each new search while the result is not settled. */
    val RETRY_WAITS_MS: Iterable<Long> = listOf(5_000L, 20_000L, 60_000L)

    /**
     * What a search found. [settled] is true once every source asked has answered for certain
     * (lyrics, or none), so searching again can't find more.
     */
    data class Found(val lyrics: Lyrics?, val settled: Boolean)

    /** How long one search waits for the sources before it answers with what it has. */
    private const val FIND_MS = 12_000L

    /** How long one source may take before its answer counts as failed. */
    private const val ASK_MS = 20_000L

    /** How far an LRCLIB result's length may differ from the song's, in seconds. */
    private const val PICK_TOLERANCE_S = 8.0

    /** The LRCLIB API; the system property points it elsewhere (tests, stand-ins). */
    private val lrclib: String
        get() = System.getProperty("klang.lrclib.host")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "https://lrclib.net"

    private const val LRCLIB_SOURCE = "LRCLIB"

    private val VIDEO_ID = Regex("[A-Za-z0-9_-]{11}")

    /** Where lyrics saved for offline use are kept, one sealed file per video. */
    internal var offlineDir: File = File(System.getProperty("user.home"), ".klang/files/lyrics")

    val json = Json { ignoreUnknownKeys = true }

    /** Answers that came back with lyrics, by [key]. */
    val found: MutableMap<String, Result<Lyrics>> = ConcurrentHashMap()

    /** Asks in flight, by [key]; each removes itself when it lands. */
    val running: MutableMap<String, Deferred<Result<Lyrics>>> = ConcurrentHashMap()

    /** Asks that were answered with "no lyrics here"; not asked again. */
    private val missing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The asks outlive the search that started them, so a retry picks them up. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** A source's certain answer that it has nothing for the song. */
    private class NoLyrics(source: LyricsSource) : IOException("${source.label} has no lyrics for this song")

    private fun key(source: LyricsSource, videoId: String) = "${source.name}|$videoId"

    /** Higher is better: nothing 0, plain text 1, line-synced 2, word-synced 3. */
    fun rank(lyrics: Lyrics?): Int = when (lyrics) {
        null -> 0
        is Lyrics.Plain -> 1
        is Lyrics.Synced -> if (lyrics.lines.any { it.wordSynced }) 3 else 2
    }

    /** Searches every enabled source (or only the one picked for this song) and chooses. */
    suspend fun find(videoId: String, title: String, artist: String, durationMs: Long): Found {
        val settings = AppSettings.lyrics.value
        val sources = settings.chosen[videoId]?.let { listOf(it) }
            ?: settings.ordered.filter { it.enabled }.map { it.source }
        if (sources.isEmpty()) return Found(null, true)
        val answers = sources.map { answerOf(it, videoId, title, artist, durationMs) }
        val deadline = System.currentTimeMillis() + FIND_MS
        // Null where a source has not answered within the search's time.
        val outcomes = answers.map { a ->
            if (a.isCompleted) a.await()
            else withTimeoutOrNull((deadline - System.currentTimeMillis()).coerceAtLeast(1L)) { a.await() }
        }
        val candidates = outcomes.mapIndexedNotNull { i, outcome ->
            val lyrics = outcome?.getOrNull()?.let { LyricsQuality.tidy(it, durationMs) } ?: return@mapIndexedNotNull null
            if (problemWith(lyrics, durationMs) != null) return@mapIndexedNotNull null
            LyricsQuality.Candidate(i, sources[i], lyrics)
        }
        val target = if (settings.preferWordSynced) 3 else 2
        val best = LyricsQuality.choose(candidates, target)
        var lyrics = best?.lyrics
        if (lyrics is Lyrics.Synced) {
            val references = candidates.filter { it !== best }.mapNotNull { it.lyrics as? Lyrics.Synced }
            if (lyrics.lines.any { it.wordSynced } && !LyricsQuality.wordsTrusted(lyrics, references, durationMs)) {
                lyrics = LyricsQuality.asLines(lyrics)
            }
            val shift = LyricsQuality.autoOffset(lyrics, references, durationMs)
            if (shift != 0L) lyrics = lyrics.copy(autoOffsetMs = shift)
        }
        val settled = outcomes.all { it != null && (it.isSuccess || it.exceptionOrNull() is NoLyrics) }
        return Found(lyrics, settled)
    }

    /**
     * The answer of [source] for this song: the one kept from before, the ask already running,
     * or a new ask.
     */
    fun answerOf(
        source: LyricsSource,
        videoId: String,
        title: String,
        artist: String,
        durationMs: Long,
    ): Deferred<Result<Lyrics>> {
        val key = key(source, videoId)
        found[key]?.let { return CompletableDeferred(it) }
        if (key in missing) return CompletableDeferred(Result.failure(NoLyrics(source)))
        val fresh = scope.async(start = CoroutineStart.LAZY) {
            askAndRemember(source, videoId, title, artist, durationMs, key)
                .also { if (it.exceptionOrNull() is NoLyrics) missing += key }
        }
        val ask = running.putIfAbsent(key, fresh) ?: fresh
        if (ask !== fresh) fresh.cancel()
        ask.start()
        return ask
    }

    /**
     * One source's lyrics for the song. A failure is either [NoLyrics] (it has none) or the
     * error that kept it from answering.
     */
    suspend fun ask(
        source: LyricsSource,
        videoId: String,
        title: String,
        artist: String,
        durationMs: Long,
    ): Result<Lyrics> = try {
        val answer = withTimeoutOrNull(ASK_MS) {
            withContext(Dispatchers.IO) {
                when (source) {
                    LyricsSource.LRC_RED -> LrcRed.lookup(title, artist, durationMs)
                    LyricsSource.LRCLIB -> lookup(title, artist, durationMs)
                    LyricsSource.LYRICSPLUS -> LyricsPlus.lookup(title, artist, durationMs)
                    LyricsSource.SIMPMUSIC -> SimpMusic.lookup(videoId, durationMs)
                    // Only YouTube videos (11-character ids) have captions.
                    LyricsSource.YOUTUBE_CAPTIONS ->
                        if (VIDEO_ID.matches(videoId)) YouTubeCaptions.lookup(videoId, durationMs) else null
                    // No client for these here: they have nothing.
                    LyricsSource.PAXSENIX, LyricsSource.BETTERLYRICS, LyricsSource.KUGOU,
                    LyricsSource.NETEASE, LyricsSource.UNISON, LyricsSource.YOUTUBE_MUSIC,
                    -> null
                }.let { Result.success(it) }
            }
        }
        when {
            answer == null -> Result.failure(IOException("${source.label} took too long"))
            else -> answer.getOrNull()?.let { Result.success(it) } ?: Result.failure(NoLyrics(source))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Lyrics saved for offline use, when they still fit the song; null when there are none. */
    suspend fun readOffline(videoId: String, durationMs: Long): Lyrics? = withContext(Dispatchers.IO) {
        runCatching { json.decodeFromString(Lyrics.serializer(), File(offlineDir, "$videoId.json").readSealedText()) }
            .getOrNull()
            ?.takeIf { problemWith(it, durationMs) == null }
    }

    // ── LRCLIB ────────────────────────────────────────────────────────────────

    /**
     * One LRCLIB call: `get` answers one track object, `search` an array. A 404 (no such
     * track) gives JSON null; any other failure throws.
     */
    suspend fun request(endpoint: String, vararg params: Pair<String, String>): JsonElement =
        runInterruptible(Dispatchers.IO) {
            val url = "$lrclib/api/$endpoint".toHttpUrl().newBuilder()
                .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
                .build()
            Http.client.newCall(Request.Builder().url(url).header("Accept", "application/json").build())
                .execute().use { response ->
                    when {
                        response.code == 404 -> JsonNull
                        !response.isSuccessful -> throw IOException("LRCLIB answered ${response.code}")
                        else -> json.parseToJsonElement(response.body.string())
                    }
                }
        }

    /** Why lyrics can't be used for this song, or null when nothing is certainly wrong. */
    fun problemWith(lyrics: Lyrics, durationMs: Long): String? = LyricsQuality.problem(lyrics, durationMs)

    /**
     * The best LRCLIB result for the song: it has lyrics, names the title (and the artist when
     * given), and is about as long as the song; synced before plain, then the closest length.
     */
    fun pick(results: JsonElement?, durationS: Double, title: String, artist: String? = null): JsonObject? {
        val list = when (results) {
            is JsonArray -> results.filterIsInstance<JsonObject>()
            is JsonObject -> listOf(results)
            else -> return null
        }
        fun gap(o: JsonObject): Double =
            num(o, "duration")?.takeIf { durationS > 0 }?.let { abs(it - durationS) } ?: 0.0
        return list
            .filter { o ->
                val hasText = !str(o, "syncedLyrics").isNullOrBlank() || !str(o, "plainLyrics").isNullOrBlank()
                hasText &&
                    LyricsQuality.sameTitle(title, str(o, "trackName")) &&
                    (artist == null || LyricsQuality.sameArtist(artist, str(o, "artistName"))) &&
                    gap(o) <= PICK_TOLERANCE_S
            }
            .minWithOrNull(compareBy<JsonObject>({ if (str(it, "syncedLyrics").isNullOrBlank()) 1 else 0 }, { gap(it) }))
    }

    /** An LRCLIB track as lyrics: synced when it has timed lines, else its plain text. */
    fun toLyrics(track: JsonObject, durationMs: Long): Lyrics? {
        if ((track["instrumental"] as? JsonPrimitive)?.booleanOrNull == true) return null
        val recordingMs = num(track, "duration")?.takeIf { it > 0 }?.let { (it * 1000).toLong() } ?: 0L
        val synced = str(track, "syncedLyrics")?.takeIf { it.isNotBlank() }
            ?.let { LrcParser.parse(it, if (recordingMs > 0) recordingMs else durationMs) }
        if (!synced.isNullOrEmpty()) return Lyrics.Synced(synced, LRCLIB_SOURCE, recordingMs = recordingMs)
        return str(track, "plainLyrics")?.trim()?.takeIf { it.isNotEmpty() }?.let { Lyrics.Plain(it, LRCLIB_SOURCE) }
    }

    /** Only the results credited to [artist]; anything but an array passes through. */
    fun sameArtist(results: JsonElement, artist: String): JsonElement =
        if (results !is JsonArray) results
        else JsonArray(results.filter { o -> o is JsonObject && LyricsQuality.sameArtist(artist, str(o, "artistName")) })

    private fun str(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.contentOrNull

    private fun num(o: JsonObject, k: String): Double? = (o[k] as? JsonPrimitive)?.doubleOrNull
}
