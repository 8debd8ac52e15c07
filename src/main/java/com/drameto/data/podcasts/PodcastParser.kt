/*
 * Reads podcast shows and episodes out of YouTube Music responses (browse pages, continuations and
 * searches). Episodes come as multi-row list items (show pages, home shelves) or as responsive list
 * rows (searches); shows as two-row items (shelves) or responsive rows, told apart by their MPSP
 * browse id. The lookups are tolerant: a missing part leaves a field empty rather than failing.
 * Durations are turned into clock text ("45:00", "1:05:00") so the player can read them, and
 * English dates can be put on a timeline for newest-first ordering.
 */
package com.drameto.data.podcasts

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Podcast parts of YouTube Music responses. */
object PodcastParser {

    private const val SHOW_PREFIX = "MPSP"
    private const val EPISODE_ROW = "musicMultiRowListItemRenderer"
    private const val RESPONSIVE_ROW = "musicResponsiveListItemRenderer"
    private const val TWO_ROW = "musicTwoRowItemRenderer"

    /** Labels YouTube Music puts in front of a row's details. */
    private val LABELS = setOf("episode", "podcast", "podcasts", "episodes", "show")

    /** Every episode in a response, first occurrence of each video kept. */
    fun episodesIn(root: JsonObject): List<PodcastEpisode> = episodes(root, null)

    /** Every show in a response, first occurrence of each browse id kept. */
    fun showsIn(root: JsonObject): List<PodcastShow> {
        val out = ArrayList<PodcastShow>()
        walk(root) { key, value ->
            when (key) {
                TWO_ROW -> showOfTwoRow(value)?.let { out += it }
                RESPONSIVE_ROW -> showOfRow(value)?.let { out += it }
            }
        }
        return out.distinctBy { it.browseId }
    }

    /** A show page: its header and the first page of episodes, with the token for more. */
    fun parseShow(browseId: String, root: JsonObject): PodcastShowPage {
        val header = first(root, "musicResponsiveHeaderRenderer")
            ?: first(root, "musicDetailHeaderRenderer")
            ?: first(root, "musicImmersiveHeaderRenderer")
        val authorRun = header.arr("straplineTextOne", "runs").firstOrNull()
        val show = PodcastShow(
            browseId = browseId,
            title = runs(header.at("title")).orEmpty(),
            author = (runs(header.at("straplineTextOne")) ?: runs(header.at("subtitle"))?.let(::withoutLabels)).orEmpty(),
            authorBrowseId = authorRun.str("navigationEndpoint", "browseEndpoint", "browseId"),
            thumbnailUrl = thumbnail(header.at("thumbnail"))
                ?: thumbnail(header.at("straplineThumbnail")),
            description = runs(header.at("description", "musicDescriptionShelfRenderer", "description"))
                ?: runs(header.at("description")),
        )
        return PodcastShowPage(show, episodes(root, show), continuation(root))
    }

    /** The next page of a show's episodes and the token for the page after it. */
    fun parseMoreEpisodes(root: JsonObject, show: PodcastShow): Pair<List<PodcastEpisode>, String?> =
        episodes(root, show) to continuation(root)

    fun parseEpisodeSearch(root: JsonObject): List<PodcastEpisode> = episodesIn(root)

    fun parseShowSearch(root: JsonObject): List<PodcastShow> = showsIn(root)

    // ── episodes ──────────────────────────────────────────────────────────────

    private fun episodes(root: JsonElement, show: PodcastShow?): List<PodcastEpisode> {
        val out = ArrayList<PodcastEpisode>()
        walk(root) { key, value ->
            when (key) {
                EPISODE_ROW -> episodeOfMultiRow(value, show)?.let { out += it }
                RESPONSIVE_ROW -> episodeOfRow(value, show)?.let { out += it }
            }
        }
        return out.distinctBy { it.videoId }
    }

    /** A show page or home shelf item: title, show line, date, description, progress. */
    private fun episodeOfMultiRow(r: JsonElement, show: PodcastShow?): PodcastEpisode? {
        val videoId = r.str("onTap", "watchEndpoint", "videoId")
            ?: firstWatchId(r)
            ?: return null
        val title = runs(r.at("title")) ?: return null
        val showRun = r.arr("secondTitle", "runs").firstOrNull()
        val subtitle = r.arr("subtitle", "runs").mapNotNull { it.str("text") }
            .joinToString("").split('•').map { it.trim() }.filter { it.isNotEmpty() }
        val progress = r.at("playbackProgress", "musicPlaybackProgressRenderer")
        val duration = progress.arr("durationText", "runs").mapNotNull { it.str("text") }
            .firstNotNullOfOrNull { clock(it) }
            ?: subtitle.firstNotNullOfOrNull { clock(it) }
        return PodcastEpisode(
            videoId = videoId,
            title = title,
            showTitle = showRun.str("text") ?: show?.title.orEmpty(),
            showBrowseId = showRun.str("navigationEndpoint", "browseEndpoint", "browseId") ?: show?.browseId,
            thumbnailUrl = thumbnail(r.at("thumbnail")) ?: show?.thumbnailUrl,
            description = runs(r.at("description")),
            published = subtitle.firstOrNull { clock(it) == null },
            durationText = duration,
            playedPercent = (progress.at("playbackProgressPercentage") as? JsonPrimitive)?.intOrNull ?: 0,
            availability = availabilityOf(r),
        )
    }

    /** A search or list row that plays an episode of a show. */
    private fun episodeOfRow(r: JsonElement, show: PodcastShow?): PodcastEpisode? {
        // Rows that open a page (a show, an artist) are not episodes.
        if (r.str("navigationEndpoint", "browseEndpoint", "browseId") != null) return null
        val videoId = r.str("playlistItemData", "videoId") ?: firstWatchId(r) ?: return null
        val columns = r.arr("flexColumns").map { it.at("musicResponsiveListItemFlexColumnRenderer", "text") }
        val title = runs(columns.getOrNull(0)) ?: return null
        val details = columns.drop(1).flatMap { it.arr("runs") }
        val showRun = details.firstOrNull {
            it.str("navigationEndpoint", "browseEndpoint", "browseId")?.startsWith(SHOW_PREFIX) == true
        }
        // Only rows that name a show are episodes, unless they come from a show's own page.
        if (showRun == null && show == null) return null
        val texts = details.filter { it !== showRun }.mapNotNull { it.str("text")?.trim() }
            .filter { it.isNotEmpty() && it != "•" && it.lowercase() !in LABELS }
        val duration = texts.firstNotNullOfOrNull { clock(it) }
        return PodcastEpisode(
            videoId = videoId,
            title = title,
            showTitle = showRun.str("text") ?: show?.title.orEmpty(),
            showBrowseId = showRun.str("navigationEndpoint", "browseEndpoint", "browseId") ?: show?.browseId,
            thumbnailUrl = thumbnail(r.at("thumbnail")) ?: show?.thumbnailUrl,
            published = texts.firstOrNull { clock(it) == null },
            durationText = duration,
            availability = availabilityOf(r),
        )
    }

    /** Live now, scheduled, or an ordinary episode, from the badges and overlays it carries. */
    private fun availabilityOf(r: JsonElement): EpisodeAvailability {
        var found = EpisodeAvailability.PLAYABLE
        walk(r) { _, value ->
            val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return@walk
            when {
                text == "LIVE" || text.endsWith("_LIVE_NOW") || text == "BADGE_STYLE_TYPE_LIVE_NOW" ->
                    found = EpisodeAvailability.LIVE
                (text == "UPCOMING" || text.endsWith("_UPCOMING")) && found != EpisodeAvailability.LIVE ->
                    found = EpisodeAvailability.SCHEDULED
            }
        }
        return found
    }

    // ── shows ─────────────────────────────────────────────────────────────────

    private fun showOfTwoRow(t: JsonElement): PodcastShow? {
        val browseId = t.str("navigationEndpoint", "browseEndpoint", "browseId")
            ?.takeIf { it.startsWith(SHOW_PREFIX) } ?: return null
        val subtitle = t.arr("subtitle", "runs")
        return PodcastShow(
            browseId = browseId,
            title = runs(t.at("title")) ?: return null,
            author = withoutLabels(subtitle.mapNotNull { it.str("text") }.joinToString("")),
            authorBrowseId = subtitle.firstNotNullOfOrNull { it.str("navigationEndpoint", "browseEndpoint", "browseId") },
            thumbnailUrl = thumbnail(t.at("thumbnailRenderer")),
        )
    }

    private fun showOfRow(r: JsonElement): PodcastShow? {
        val browseId = r.str("navigationEndpoint", "browseEndpoint", "browseId")
            ?.takeIf { it.startsWith(SHOW_PREFIX) } ?: return null
        val columns = r.arr("flexColumns").map { it.at("musicResponsiveListItemFlexColumnRenderer", "text") }
        val details = columns.drop(1).flatMap { it.arr("runs") }
        return PodcastShow(
            browseId = browseId,
            title = runs(columns.getOrNull(0)) ?: return null,
            author = withoutLabels(details.mapNotNull { it.str("text") }.joinToString("")),
            authorBrowseId = details.firstNotNullOfOrNull { it.str("navigationEndpoint", "browseEndpoint", "browseId") },
            thumbnailUrl = thumbnail(r.at("thumbnail")),
        )
    }

    /** "Podcast • Some Host" → "Some Host". */
    private fun withoutLabels(text: String): String =
        text.split('•').map { it.trim() }.filter { it.isNotEmpty() && it.lowercase() !in LABELS }.joinToString(" • ")

    // ── durations and dates ───────────────────────────────────────────────────

    private val CLOCK = Regex("^\\d{1,3}(?::\\d{2}){1,2}$")
    private val HOURS = Regex("(\\d+)\\s*(?:h|hr|hrs|hour|hours)\\b", RegexOption.IGNORE_CASE)
    private val MINUTES = Regex("(\\d+)\\s*(?:m|min|mins|minute|minutes)\\b", RegexOption.IGNORE_CASE)
    private val SECONDS = Regex("(\\d+)\\s*(?:s|sec|secs|second|seconds)\\b", RegexOption.IGNORE_CASE)

    /**
     * A length as clock text: "1:02:03" stays, "1 hr 5 min" gives "1:05:00", "45 min" gives
     * "45:00". Null for text that is not a length, and for time left ("12 min left") or ago.
     */
    internal fun clock(text: String): String? {
        val t = text.trim()
        if (CLOCK.matches(t)) return t
        val lower = t.lowercase()
        if ("left" in lower || "ago" in lower) return null
        val h = HOURS.find(t)?.groupValues?.get(1)?.toLong() ?: 0L
        val m = MINUTES.find(t)?.groupValues?.get(1)?.toLong() ?: 0L
        val s = SECONDS.find(t)?.groupValues?.get(1)?.toLong() ?: 0L
        // Whatever is left once the units are taken out must be spacing only.
        val rest = t.replace(HOURS, "").replace(MINUTES, "").replace(SECONDS, "").trim()
        if (h + m + s == 0L || rest.isNotEmpty()) return null
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    private val AGO = Regex(
        "^(\\d+|an?|one)\\s*(second|sec|s|minute|min|m|hour|hr|h|day|d|week|wk|w|month|mo|year|yr|y)s?\\s+ago$",
        RegexOption.IGNORE_CASE,
    )
    private val DATE_FORMATS = listOf("MMM d, yyyy", "MMMM d, yyyy", "d MMM yyyy", "d MMMM yyyy", "yyyy-MM-dd")
        .map { DateTimeFormatter.ofPattern(it, Locale.ENGLISH) }
    private val SHORT_FORMATS = listOf("MMM d", "MMMM d", "d MMM", "d MMMM")

    /**
     * When an episode came out, in epoch milliseconds (dates at midnight UTC), from the English
     * text YouTube Music shows: "3 days ago", "Yesterday", "Mar 5, 2025", "Mar 5" (this year, or
     * last year when that would be in the future). Null for anything else.
     */
    internal fun publishedAt(text: String?, now: Long): Long? {
        val t = text?.trim()?.replace(Regex("\\s+"), " ") ?: return null
        val today = LocalDate.ofEpochDay(Math.floorDiv(now, 86_400_000L))
        when (t.lowercase()) {
            "today", "just now" -> return now
            "yesterday" -> return now - 86_400_000L
        }
        AGO.matchEntire(t)?.let { m ->
            val n = m.groupValues[1].toLongOrNull() ?: 1L
            val unit = when (m.groupValues[2].lowercase()) {
                "second", "sec", "s" -> 1_000L
                "minute", "min", "m" -> 60_000L
                "hour", "hr", "h" -> 3_600_000L
                "day", "d" -> 86_400_000L
                "week", "wk", "w" -> 7 * 86_400_000L
                "month", "mo" -> 30 * 86_400_000L
                else -> 365 * 86_400_000L
            }
            return now - n * unit
        }
        for (f in DATE_FORMATS) {
            runCatching { LocalDate.parse(t, f) }.getOrNull()?.let { return it.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }
        }
        for (pattern in SHORT_FORMATS) {
            val f = DateTimeFormatter.ofPattern("$pattern yyyy", Locale.ENGLISH)
            val date = runCatching { LocalDate.parse("$t ${today.year}", f) }.getOrNull() ?: continue
            val placed = if (date.isAfter(today)) date.minusYears(1) else date
            return placed.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        }
        return null
    }

    // ── json helpers ──────────────────────────────────────────────────────────

    private fun JsonElement?.at(vararg path: String): JsonElement? {
        var e: JsonElement? = this
        for (p in path) e = (e as? JsonObject)?.get(p) ?: return null
        return e
    }

    private fun JsonElement?.str(vararg path: String): String? = (at(*path) as? JsonPrimitive)?.contentOrNull

    private fun JsonElement?.arr(vararg path: String): List<JsonElement> = (at(*path) as? JsonArray).orEmpty()

    /** The text of a runs or simpleText object, null when empty. */
    private fun runs(e: JsonElement?): String? =
        (e.str("simpleText") ?: e.arr("runs").mapNotNull { it.str("text") }.joinToString(""))
            .trim().takeIf { it.isNotEmpty() }

    /** The largest picture under a thumbnail object, wherever its thumbnails list sits. */
    private fun thumbnail(e: JsonElement?): String? {
        if (e == null) return null
        var url: String? = null
        walk(e) { key, value ->
            if (url == null && key == "thumbnails") url = (value as? JsonArray)?.lastOrNull().str("url")
        }
        return url
    }

    private fun firstWatchId(e: JsonElement): String? {
        var id: String? = null
        walk(e) { key, value -> if (id == null && key == "watchEndpoint") id = value.str("videoId") }
        return id
    }

    private fun first(root: JsonElement, key: String): JsonElement? {
        var found: JsonElement? = null
        walk(root) { k, v -> if (found == null && k == key) found = v }
        return found
    }

    /** The token for the next page: a continuation item's command, or the older continuation data. */
    private fun continuation(root: JsonElement): String? {
        var token: String? = null
        walk(root) { key, value ->
            if (token != null) return@walk
            token = when (key) {
                "continuationCommand" -> value.str("token")
                "nextContinuationData" -> value.str("continuation")
                else -> null
            }
        }
        return token
    }

    /** Calls [visit] for every key and value below [e], depth first in document order. */
    private fun walk(e: JsonElement, visit: (String, JsonElement) -> Unit) {
        when (e) {
            is JsonObject -> e.forEach { (k, v) -> visit(k, v); walk(v, visit) }
            is JsonArray -> e.forEach { walk(it, visit) }
            else -> Unit
        }
    }
}
