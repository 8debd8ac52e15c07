/*
 * Turns a track's title, artist and length into synced lyrics from lrc.red by first finding the
 * recording's ISRC. The cleaned title and artist go to binimum's lyrics-api and to Deezer's search
 * at the same time, and the first usable ISRC is turned into a TTML document URL. If that fetch
 * yields nothing, lrc.red's search.json is queried, and its candidates are filtered by best on
 * core title, version markers, shared artist and length. The winning TTML is parsed by Ttml into
 * Lyrics.Synced, and every network call goes through get on the IO dispatcher.
 */
package com.drameto.data.lyrics

import com.drameto.data.Http
import com.drameto.data.metadata.Deezer
import java.text.Normalizer
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

// lrc.red serves synced lyrics keyed by ISRC. Resolving the ISRC is the whole
// problem: we ask two independent indexes at once and fall through if either
// fails. Nothing here authors a lyric — the text and the timing both come from
// lrc.red.
object LrcRed {

    // Both ISRC lookups run side by side and each is bounded by this timeout.
    private const val IDENTIFY_MS = 2_500L

    /**
     * Returns null when neither the ISRC route nor the search route produces a parsable document.
     * A null ISRC simply skips the direct fetch.
     */
    suspend fun lookup(title: String, artist: String, durationMs: Long): Lyrics? {
        val clean = TrackNameCleaner.clean(title, artist)
        val t = clean.title
        val a = clean.artist
        val isrc = coroutineScope {
            // Errors and timeouts become null inside each child. Because of that, a failure in one
            // lookup never cancels its sibling through coroutineScope.
            val bini = async { withTimeoutOrNull(IDENTIFY_MS) { runCatching { identify(t, a, durationMs) }.getOrNull() } }
            val deezer = async { withTimeoutOrNull(IDENTIFY_MS) { runCatching { fromDeezer(t, a, durationMs) }.getOrNull() } }
            // binimum's answer wins; Deezer is only awaited when it has none.
            bini.await().also { if (it != null) deezer.cancel() } ?: deezer.await()
        }
        // Direct fetch by ISRC first, then lrc.red's own search as a fallback.
        document(isrc)?.let { fetchTtml(it, durationMs)?.let { ly -> return ly } }
        // With a blank artist the query is just the title. A failed or unparsable search counts as
        // no hits.
        val hit = runCatching { search("$t $a".trim()) }.getOrNull().orEmpty().let { hs -> best(hs, t, a, durationMs) }
        // A hit from best always has a valid document, so this comparison only skips refetching
        // the URL that was already tried above.
        if (hit != null && document(hit.isrc) != document(isrc)) {
            document(hit.isrc)?.let { fetchTtml(it, durationMs)?.let { ly -> return ly } }
        }
        return null
    }

    // ISO 3901: twelve characters — a two-letter country, a three-character
    // registrant, then seven digits.
    private val ISRC = Regex("^[A-Z]{2}[A-Z0-9]{3}\\d{7}$")

    // lrc.red's document route: /s/{ISRC}.ttml.
    internal fun document(isrc: String?): String? =
        isrc?.trim()?.uppercase()?.replace("-", "")?.let { if (ISRC.matches(it)) "${BASE}s/$it.ttml" else null }

    // ── identify: binimum's lyrics-api ────────────────────────────────────────
    private const val BINI = "https://lyrics-api.binimum.org/"

    /**
     * Only the first result is used, with no title or artist check. The duration is sent in whole
     * seconds, truncated, so 215900 ms becomes "215". It is left out entirely when the length is
     * unknown (zero or less).
     */
    private suspend fun identify(title: String, artist: String, durationMs: Long): String? {
        val url = BINI.toHttpUrl().newBuilder()
            .addQueryParameter("track", title)
            .addQueryParameter("artist", artist)
            .apply { if (durationMs > 0) addQueryParameter("duration", (durationMs / 1000).toString()) }
            .build().toString()
        val body = get(url) ?: return null
        // A body that is not a JSON object, or has no "results" array, gives null.
        val results = (runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject)?.get("results") as? JsonArray
            ?: return null
        val first = results.firstOrNull() as? JsonObject ?: return null
        // A blank ISRC becomes null; format validity is only checked later by document.
        return first["isrc"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    // ── metadata: Deezer ──────────────────────────────────────────────────────
    private suspend fun fromDeezer(title: String, artist: String, durationMs: Long): String? {
        // A length of zero or less becomes null, which best treats as matching the wanted length.
        val hits = Deezer.search("$title $artist".trim())
            .map { Hit(it.isrc, it.title, it.artist, it.durationS.toDouble().takeIf { d -> d > 0 }) }
        return best(hits, title, artist, durationMs)?.isrc
    }

    // ── search.json: lrc.red's own metadata index ─────────────────────────────
    internal data class Hit(val isrc: String?, val title: String?, val artist: String?, val durationS: Double?)

    /**
     * Array entries that are not objects are dropped; missing fields stay null.
     */
    private suspend fun search(q: String): List<Hit> {
        val url = "${BASE}search.json".toHttpUrl().newBuilder().addQueryParameter("q", q).build().toString()
        val body = get(url) ?: return emptyList()
        val hits = (runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject)?.get("hits") as? JsonArray
            ?: return emptyList()
        return hits.mapNotNull { h ->
            val o = h as? JsonObject ?: return@mapNotNull null
            Hit(
                isrc = o["isrc"]?.jsonPrimitive?.contentOrNull,
                title = o["title"]?.jsonPrimitive?.contentOrNull,
                artist = o["artist"]?.jsonPrimitive?.contentOrNull,
                durationS = o["duration"]?.jsonPrimitive?.doubleOrNull,
            )
        }
    }

    // A hit is only used when it has a valid ISRC, the same core title, the same
    // version markers, at least one shared artist (when artists are known), and
    // a length within three seconds of the track's. The closest length wins.
    internal fun best(hits: List<Hit>, title: String, artist: String, durationMs: Long): Hit? {
        val wantedTitle = coreOf(title)
        val wantedVersion = versionOf(title)
        val wantedArtists = artistsOf(artist)
        // Worked example: 215000 ms gives want = 215.0. A hit of 217.5 s differs by 2.5 and
        // passes, while 218.1 s differs by 3.1 and is rejected. A hit with no length counts as a
        // difference of 0.
        val want = durationMs / 1000.0
        return hits
            .filter { h ->
                val hitTitle = h.title ?: return@filter false
                // The ISRC must yield a document URL, so malformed ISRCs never win. When
                // durationMs is zero or less, every length passes and all candidates tie at 0.0,
                // so minByOrNull keeps the first.
                document(h.isrc) != null &&
                    coreOf(hitTitle) == wantedTitle &&
                    versionOf(hitTitle) == wantedVersion &&
                    (wantedArtists.isEmpty() || artistsOf(h.artist ?: "").any { it in wantedArtists }) &&
                    abs(if (durationMs > 0) (h.durationS ?: want) - want else 0.0).let { it <= 3.0 }
            }
            .minByOrNull { h -> if (durationMs > 0) abs((h.durationS ?: want) - want) else 0.0 }
    }

    // Version markers are what makes two recordings of one song different songs.
    private val VERSION_WORDS = setOf(
        "live", "remix", "remixed", "mix", "acoustic", "unplugged", "instrumental",
        "karaoke", "cappella", "acapella", "demo", "edit", "version", "cover",
        "sped", "slowed", "reverb", "nightcore", "lofi", "orchestral", "extended",
    )

    /**
     * Matches one unnested group opened by ( or [ and closed by ) or ]. Mixed pairs such as "(x]"
     * also match.
     */
    private val BRACKETED = Regex("[(\\[][^)\\]]*[)\\]]")

    /**
     * NFD then stripping combining marks folds accents, so "Beyoncé" becomes "beyonce". Every
     * non-letter, non-digit becomes a space, and runs of spaces collapse to one.
     */
    private fun normalized(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase()
            .replace(Regex("[^\\p{L}\\p{N}]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    // The title without bracketed parts or a " - " suffix; the whole title if nothing is left.
    private fun coreOf(title: String): String =
        normalized(title.replace(BRACKETED, " ").substringBefore(" - ")).ifEmpty { normalized(title) }

    /**
     * Example: "Song (Live) - 2011 Remaster" collects " (Live) 2011 Remaster", normalizes to "live
     * 2011 remaster", and yields {"live"}. Words outside VERSION_WORDS are ignored.
     */
    private fun versionOf(title: String): Set<String> {
        val bracketed = buildString {
            BRACKETED.findAll(title).forEach { append(' ').append(it.value) }
            if (title.contains(" - ")) append(' ').append(title.substringAfter(" - "))
        }
        return normalized(bracketed).split(' ').filter { it in VERSION_WORDS }.toSet()
    }

    /**
     * "and", "x", "with", "feat" and "ft" split only when surrounded by whitespace, so letters
     * inside a name never split it.
     */
    private val ARTIST_SEPARATORS =
        Regex("\\s*(?:,|&|;|/|\\s+and\\s+|\\s+x\\s+|\\s+with\\s+|\\s+feat\\.?\\s+|\\s+ft\\.?\\s+)\\s*", RegexOption.IGNORE_CASE)

    /**
     * "A feat. B & C" gives {"a", "b", "c"}. A blank artist gives an empty set, which makes best
     * skip the artist check.
     */
    private fun artistsOf(artist: String): Set<String> =
        artist.split(ARTIST_SEPARATORS).map(::normalized).filter(String::isNotEmpty).toSet()

    // ── ttml ──────────────────────────────────────────────────────────────────
    private suspend fun fetchTtml(url: String, durationMs: Long): Lyrics? {
        val ttml = get(url) ?: return null
        // Cheap guard so an HTML or JSON error page is never handed to the parser.
        if (!ttml.contains("<tt", ignoreCase = true)) return null
        val lines = Ttml.parse(ttml)
        if (lines.isEmpty()) return null
        // The length comes from the dur attribute of the body element, converted by Ttml.time.
        val ttmlDurationMs = Regex("""<body\b[^>]*\bdur="([^"]+)"""")
            .find(ttml)?.groupValues?.get(1)?.let(Ttml::time)
        // The document's own length is kept only when it is positive and, if the
        // track's length is known, within ten seconds of it.
        val length = ttmlDurationMs
            ?.takeIf { it > 0 && (durationMs <= 0 || abs(it - durationMs) < 10_000L) }
            ?: 0L
        // recordingMs is 0 whenever the document's own length was missing or rejected.
        return Lyrics.Synced(
            lines = lines,
            source = "lrc.red",
            recordingMs = length,
        )
    }

    // ── http ──────────────────────────────────────────────────────────────────
    private suspend fun get(url: String): String? = runInterruptible(Dispatchers.IO) {
        // A non-2xx response gives null. runInterruptible lets cancellation, including the
        // identify timeouts, interrupt the blocking execute call.
        Request.Builder().url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "application/json, application/ttml+xml, */*")
            .build()
            .let { Http.client.newCall(it).execute() }
            .use { if (!it.isSuccessful) null else it.body.string() }
    }

    /**
     * The trailing slash is needed because document and search append paths directly.
     */
    private const val BASE = "https://lrc.red/"
    /**
     * Unknown keys are ignored, so extra fields in API responses do not make parsing fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Read from Http on every request rather than captured once.
     */
    private val userAgent get() = Http.userAgent
}
