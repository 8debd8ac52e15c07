/*
 * Gathers a podcast episode's show notes, chapters and transcript from JSON responses. `load` runs
 * the description fetch and the chapter-marker fetch at the same time on the IO dispatcher.
 * Chapters parsed from the description text win, and the marker chapters are used whole only when
 * the text yields none; otherwise markers just lend their thumbnails by start time. Both chapter
 * parsers reject lists that do not start at zero or have fewer than two entries. A failed fetch
 * becomes null or an empty list instead of an exception.
 */
package com.drameto.data.podcasts

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.PlayerClient
import com.drameto.data.lyrics.LyricLine
import com.drameto.data.lyrics.YouTubeCaptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlin.math.abs

/**
 * The extra, per-episode info a podcast video carries: the show notes,
 * the chapters, and the transcript - parsed from API responses.
 *
 * - **Description** comes from a `player` call per episode: the full
 *   `videoDetails.shortDescription`, falling back to the episode's own
 *   description. **Chapters** are read from the timestamp lines in it
 *   ("0:00 Intro", "12:34 Topic"), otherwise from the watch page's chapter
 *   markers.
 * - The **transcript** comes from the caption tracks via [YouTubeCaptions].
 */
object EpisodeInfo {

    /**
     * startMs counts milliseconds from the episode start; imageUrl is only ever filled from marker
     * chapters, never by the description parser.
     */
    data class Chapter(val startMs: Long, val title: String, val imageUrl: String? = null)
    data class Info(val description: String?, val chapters: List<Chapter>)

    /**
     * End of the chapter at [index]: the next chapter's start, or the episode
     * duration for the last one (0 when the duration does not lie past its start).
     */
    fun chapterEndMs(chapters: List<Chapter>, index: Int, durationMs: Long): Long =
        chapters.getOrNull(index + 1)?.startMs
            ?: durationMs.takeIf { it > (chapters.getOrNull(index)?.startMs ?: 0L) }
            ?: 0L

    /** The full show notes plus chapters from its timestamp lines or the chapter markers. */
    suspend fun load(episode: PodcastEpisode): Info = load(
        episode,
        description = { descriptionIn(Innertube.player(episode.videoId, PlayerClient.ANDROID_VR)) },
        markers = { markerChaptersIn(Innertube.webNext(episode.videoId)) },
    )

    /**
     * Takes both fetches as suspend lambdas so parsing and merging run the same whichever source
     * supplies the data; the public overload passes the network calls.
     */
    internal suspend fun load(
        episode: PodcastEpisode,
        description: suspend () -> String?,
        markers: suspend () -> List<Chapter>,
    ): Info = withContext(Dispatchers.IO) {
        // Both fetches start before either is awaited, so they overlap, and each failure is caught
        // on its own so one failing source never discards the other's result.
        val asked = async { runCatching { description() }.getOrNull() }
        val marked = async { runCatching { markers() }.getOrDefault(emptyList()) }
        // fall back to the description the feed itself carried
        val full = asked.await()
        // Whitespace-only text becomes null, so Info.description is either null or non-empty
        // trimmed text.
        val text = (full ?: episode.description)?.trim()?.takeIf { it.isNotEmpty() }
        val listed = chaptersIn(text.orEmpty())
        val found = marked.await()
        // For example, description chapters at 0 and 300000 ms with a marker at 300800 ms carrying
        // art: the second chapter takes that picture, while the first keeps none unless some
        // marker with art lies within a second of 0.
        val chapters = if (listed.isEmpty()) found else withPictures(listed, found)
        Info(description = text, chapters = chapters)
    }

    /**
     * The episode's spoken words as timed lines, or empty when none can be
     * fetched - the same captions pipeline the lyrics view uses.
     */
    suspend fun transcript(videoId: String): List<LyricLine> =
        withContext(Dispatchers.IO) {
            // An empty list here means either no captions or a failed fetch; callers cannot tell
            // which.
            runCatching { YouTubeCaptions.transcript(videoId) }.getOrDefault(emptyList())
        }

    /**
     * Yields null when videoDetails or shortDescription is absent, is not the expected JSON type,
     * or is JSON null.
     */
    internal fun descriptionIn(player: JsonObject): String? =
        ((player["videoDetails"] as? JsonObject)?.get("shortDescription") as? JsonPrimitive)?.contentOrNull

    // "12:34 Topic", "[1:02:15] Topic", "0:00 - Topic" - one chapter per line.
    private val CHAPTER = Regex("""^\s*[\[(]?((?:\d{1,2}:)?\d{1,2}:\d{2})[\])]?\s*[-–—:.|]*\s*(\S.*?)\s*$""")

    /**
     * Chapter lines parsed out of a description. Requires the first chapter
     * at 0:00 and at least two chapters overall, so a single stray timestamp
     * in running prose never creates a chapter list.
     */
    fun chaptersIn(description: String): List<Chapter> {
        val chapters = description.lineSequence().mapNotNull { line ->
            val m = CHAPTER.find(line) ?: return@mapNotNull null
            // Folds the colon parts base 60, so "1:02:15" gives ((0·60+1)·60+2)·60+15 = 3735
            // seconds, stored as 3,735,000 ms.
            val seconds = m.groupValues[1].split(':').fold(0L) { acc, p -> acc * 60 + p.toLong() }
            Chapter(startMs = seconds * 1000, title = m.groupValues[2])
        }.toList()
        // Lines that do not match are simply skipped, so prose between timestamp lines does not
        // break the list.
        if (chapters.size < 2 || chapters.first().startMs != 0L) return emptyList()
        // timestamps must ascend, or this wasn't a chapter list at all
        return chapters.takeIf { list -> list.zipWithNext().all { (a, b) -> b.startMs > a.startMs } }.orEmpty()
    }

    // ---------------------------------------------------------------------
    // Chapters from the watch page's macro-marker chapter bar
    // (`macroMarkersListItemRenderer`), each carrying its thumbnail.
    // ---------------------------------------------------------------------

    /**
     * Attach pictures the description chapters do not carry: the marker with
     * artwork whose start lies closest to, and within a second of, a
     * description chapter supplies its picture.
     */
    internal fun withPictures(chapters: List<Chapter>, markers: List<Chapter>): List<Chapter> =
        chapters.map { chapter ->
            val picture = markers
                .filter { it.imageUrl != null && abs(it.startMs - chapter.startMs) <= 1_000L }
                .minByOrNull { abs(it.startMs - chapter.startMs) }
            if (picture == null) chapter else chapter.copy(imageUrl = picture.imageUrl)
        }

    /**
     * Chapter markers from the macro-marker renderers in a `next` response.
     * Requires the same shape as the description parser (first chapter at
     * 0:00, at least two).
     */
    internal fun markerChaptersIn(root: JsonElement): List<Chapter> {
        val found = mutableListOf<Chapter>()
        // walk appends every marker it meets in document order, including duplicates, which the
        // sort and dedup below then resolve.
        walk(found, root)
        // Markers with pictures sort first so the startMs-keyed dedup keeps them.
        val markers = found
            .sortedWith(compareBy<Chapter> { it.imageUrl == null })
            .distinctBy { it.startMs }
            .sortedBy { it.startMs }
        // Sorting after distinctBy already makes starts strictly ascending, so unlike chaptersIn
        // no extra order check is needed.
        return if (markers.size < 2 || markers.first().startMs != 0L) emptyList() else markers
    }

    /**
     * Walk for `macroMarkersListItemRenderer`: the title, the watchEndpoint's
     * `startTimeSeconds`, and the last thumbnail URL, wherever they nest.
     */
    private fun walk(found: MutableList<Chapter>, e: JsonElement) {
        when (e) {
            is JsonObject -> {
                (e["macroMarkersListItemRenderer"] as? JsonObject)?.let { marker ->
                    val title = ((marker["title"] as? JsonObject)?.get("simpleText") as? JsonPrimitive)?.contentOrNull
                        ?: ((marker["title"] as? JsonObject)?.get("runs") as? JsonArray)
                            ?.joinToString("") { ((it as? JsonObject)?.get("text") as? JsonPrimitive)?.contentOrNull.orEmpty() }
                    // startTimeSeconds is parsed as a double and truncated, so "75.9" becomes 75
                    // s; a missing or non-numeric value leaves seconds null.
                    val seconds = (((marker["onTap"] as? JsonObject)?.get("watchEndpoint") as? JsonObject)
                        ?.get("startTimeSeconds") as? JsonPrimitive)
                        ?.contentOrNull?.toDoubleOrNull()?.toLong()
                    val image = (((marker["thumbnail"] as? JsonObject)?.get("thumbnails") as? JsonArray)
                        ?.lastOrNull() as? JsonObject)
                        ?.let { (it["url"] as? JsonPrimitive)?.contentOrNull }
                    // Title comes from simpleText first, else the concatenated runs; a marker with
                    // a blank title or no start time is dropped.
                    if (!title.isNullOrBlank() && seconds != null) {
                        found += Chapter(startMs = seconds * 1000, title = title.trim(), imageUrl = image)
                    }
                }
                // Recursion continues into every child, including those of a matched marker, so
                // nested renderers are collected too.
                e.values.forEach { walk(found, it) }
            }
            is JsonArray -> e.forEach { walk(found, it) }
            else -> Unit
        }
    }
}
