/*
 * The listener's podcasts: the shows followed, where each episode was left (progress), the
 * episodes and chapters saved to Your Episodes, and the episodes met this run, all as state flows.
 * The followed shows, progress, saved episodes and chapters are one bundle kept in a sealed file
 * (saveFile), written on every change. Also the entry points to YouTube Music's podcast pages:
 * home, show pages, more episodes and searches, which the files beside this one carry out.
 */
package com.drameto.data.podcasts

import android.content.Context
import com.drameto.data.innertube.Innertube
import com.drameto.data.storage.readSealedText
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Podcast library state and YouTube Music podcast pages. */
object Podcasts {

    /** Where each episode was left; the oldest beyond this many are dropped. */
    private const val MAX_PROGRESS = 1_000

    /** Topics the Home page's two rotating rails search for. */
    val TOPICS: List<String> = listOf(
        "News", "Comedy", "True crime", "History", "Science",
        "Sports", "Business", "Technology", "Health", "Society and culture",
    )

    /** Home loads so far this run; turns the topic rails one step further each time. */
    val homeVisits = AtomicInteger(0)

    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** How far an episode was played, and when that was last changed. */
    @Serializable
    data class Progress(
        val episode: PodcastEpisode,
        val positionMs: Long,
        val durationMs: Long,
        val finished: Boolean,
        val updatedAt: Long,
    )

    /** An episode saved to Your Episodes. */
    @Serializable
    data class SavedEpisode(val episode: PodcastEpisode, val savedAt: Long)

    /** A chapter of an episode saved to Your Episodes. */
    @Serializable
    data class SavedChapter(
        val episode: PodcastEpisode,
        val startMs: Long,
        val endMs: Long,
        val title: String,
        val imageUrl: String? = null,
        val savedAt: Long,
    ) {
        /** The same key [chapterKey] gives; sync files chapters under it. */
        val key: String get() = chapterKey(episode.videoId, startMs)
    }

    /** One item of Your Episodes: an episode, or a chapter of one when [chapter] is set. */
    data class Mine(val episode: PodcastEpisode, val chapter: SavedChapter?, val savedAt: Long)

    /** What the podcast file holds. */
    @Serializable
    class Saved(
        val subscriptions: List<PodcastShow> = emptyList(),
        val progress: Map<String, Progress> = emptyMap(),
        val saved: List<SavedEpisode> = emptyList(),
        val chapters: List<SavedChapter> = emptyList(),
    )

    /** What the podcast Home page shows: episodes, shows, and one rail of shows per topic. */
    class Home(
        val popular: List<PodcastEpisode>,
        val shows: List<PodcastShow>,
        val searched: List<Pair<String, List<PodcastShow>>>,
    )

    internal val _subscriptions = MutableStateFlow<List<PodcastShow>>(emptyList())
    val subscriptions: StateFlow<List<PodcastShow>> = _subscriptions.asStateFlow()

    private val _progress = MutableStateFlow<Map<String, Progress>>(emptyMap())
    val progress: StateFlow<Map<String, Progress>> = _progress.asStateFlow()

    private val _saved = MutableStateFlow<List<SavedEpisode>>(emptyList())
    val saved: StateFlow<List<SavedEpisode>> = _saved.asStateFlow()

    private val _chapters = MutableStateFlow<List<SavedChapter>>(emptyList())
    val chapters: StateFlow<List<SavedChapter>> = _chapters.asStateFlow()

    /** Every episode met: kept in the library, started, or listed on a show page or search. */
    private val _known = MutableStateFlow<Map<String, PodcastEpisode>>(emptyMap())

    /** The ids of [_known], on every change. */
    val knownEpisodes: Flow<Set<String>> = PodcastsSpecialMap1(_known)

    private var file: File? = null

    /** Loads the podcast file; a missing or unreadable one leaves everything empty. */
    @Synchronized
    fun init(context: Context) {
        val f = File(context.applicationContext.filesDir, "podcasts.json")
        file = f
        val s = runCatching { json.decodeFromString(Saved.serializer(), f.readSealedText()) }.getOrNull() ?: Saved()
        _subscriptions.value = s.subscriptions
        _progress.value = s.progress
        _saved.value = s.saved
        _chapters.value = s.chapters
        _known.value = s.progress.values.map { it.episode }
            .plus(s.saved.map { it.episode })
            .plus(s.chapters.map { it.episode })
            .associateBy { it.videoId }
    }

    /** Whether [videoId] is a podcast episode this app has met. */
    fun isEpisode(videoId: String): Boolean = videoId in _known.value

    /** Remembers episodes as episodes, keeping what is already known about each. */
    private fun remember(episodes: List<PodcastEpisode>) {
        // Nothing new: no change is published.
        if (episodes.all { it.videoId in _known.value }) return
        _known.update { known -> known + episodes.filter { it.videoId !in known }.associateBy { it.videoId } }
    }

    /**
     * An episode is about to play or be opened: it gets a progress entry (from the start) if it
     * has none, so its page and the player find it. An existing entry stays as it is, since the
     * caller may know less about the episode (a history row) than the entry does.
     */
    @Synchronized
    fun starting(episode: PodcastEpisode) {
        remember(listOf(episode))
        if (episode.videoId in _progress.value) return
        putProgress(Progress(episode, 0L, 0L, false, System.currentTimeMillis()))
    }

    /** Marks an episode as played through, or as not played (from the start again). */
    @Synchronized
    fun markPlayed(episode: PodcastEpisode, played: Boolean) {
        val old = _progress.value[episode.videoId]
        val duration = old?.durationMs ?: 0L
        remember(listOf(episode))
        putProgress(
            Progress(
                episode = episode,
                positionMs = if (played) maxOf(duration, old?.positionMs ?: 0L) else 0L,
                durationMs = duration,
                finished = played,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Where the player left [videoId] (paused, or moved on from): its progress, played through once
     * it reaches the end. Anything but a known episode is left alone.
     */
    @Synchronized
    fun savePosition(videoId: String, positionMs: Long, durationMs: Long) {
        val episode = _progress.value[videoId]?.episode ?: _known.value[videoId] ?: return
        val finished = durationMs > 0 && positionMs >= durationMs - 1_000
        putProgress(Progress(episode, positionMs, durationMs, finished, System.currentTimeMillis()))
    }

    /** Newest changes kept, the oldest beyond [MAX_PROGRESS] dropped, then saved. */
    private fun putProgress(p: Progress) {
        val all = _progress.value + (p.episode.videoId to p)
        _progress.value = if (all.size <= MAX_PROGRESS) all
        else all.entries.sortedWith(SavePositionByUpdatedAt()).take(MAX_PROGRESS).associate { it.key to it.value }
        save()
    }

    /** Adds an episode to Your Episodes (newest first) or takes it out. */
    @Synchronized
    fun setSaved(episode: PodcastEpisode, saved: Boolean) {
        val rest = _saved.value.filterNot { it.episode.videoId == episode.videoId }
        remember(listOf(episode))
        _saved.value = if (saved) listOf(SavedEpisode(episode, System.currentTimeMillis())) + rest else rest
        save()
    }

    /** Follows [show] (first in the list) or stops following it. */
    @Synchronized
    fun setFollowed(show: PodcastShow, followed: Boolean) {
        val rest = _subscriptions.value.filterNot { it.browseId == show.browseId }
        _subscriptions.value = if (followed) listOf(show) + rest else rest
        save()
    }

    /** Saves or removes one chapter of an episode, found by its start. */
    @Synchronized
    fun setChapterSaved(
        episode: PodcastEpisode,
        startMs: Long,
        endMs: Long,
        title: String,
        imageUrl: String?,
        saved: Boolean,
    ) {
        val key = chapterKey(episode.videoId, startMs)
        val rest = _chapters.value.filterNot { it.key == key }
        remember(listOf(episode))
        _chapters.value = if (saved) {
            listOf(SavedChapter(episode, startMs, endMs, title, imageUrl, System.currentTimeMillis())) + rest
        } else {
            rest
        }
        save()
    }

    /** One chapter's key: the episode and where the chapter starts. */
    fun chapterKey(videoId: String, startMs: Long): String = "$videoId@$startMs"

    /** Chapters saved or removed on another device: these replace or drop ours by key. */
    @Synchronized
    fun applyChaptersFromSync(upserts: Map<String, SavedChapter>, deletes: Set<String>) {
        val kept = _chapters.value.filterNot { it.key in deletes || it.key in upserts }
        remember(upserts.values.map { it.episode })
        _chapters.value = (kept + upserts.values).sortedWith(ApplyChaptersFromSyncComparator<Unit>())
        save()
    }

    /** Shows followed or unfollowed on another device: new ones go first, known ones are replaced. */
    @Synchronized
    fun applyFollowsFromSync(upserts: Map<String, PodcastShow>, deletes: Set<String>) {
        val subs = _subscriptions.value
        _subscriptions.value = upserts.values.filter { u -> subs.none { it.browseId == u.browseId } } +
            subs.filterNot { it.browseId in deletes }.map { upserts[it.browseId] ?: it }
        save()
    }

    /** Progress from another device: these replace or drop ours by episode, the newest kept. */
    @Synchronized
    fun applyProgressFromSync(upserts: Map<String, Progress>, deletes: Set<String>) {
        remember(upserts.values.map { it.episode })
        _progress.value = (_progress.value - deletes + upserts).entries
            .sortedWith(ApplyProgressFromSyncComparator<Unit>()).take(MAX_PROGRESS)
            .associate { it.key to it.value }
        save()
    }

    /** Episodes saved or removed on another device: these replace or drop ours by episode. */
    @Synchronized
    fun applySavedFromSync(upserts: Map<String, SavedEpisode>, deletes: Set<String>) {
        val kept = _saved.value.filterNot { it.episode.videoId in deletes || it.episode.videoId in upserts }
        remember(upserts.values.map { it.episode })
        _saved.value = (kept + upserts.values).sortedWith(ApplySavedFromSyncComparator<Unit>())
        save()
    }

    /**
     * Your Episodes: the saved episodes, plus the downloaded ones ([downloadedIds]) known from
     * their progress, newest first. Saved chapters are counted on their own.
     */
    fun yourEpisodes(downloadedIds: Set<String>): List<Mine> {
        val saved = _saved.value
        val savedIds = saved.mapTo(HashSet()) { it.episode.videoId }
        val progress = _progress.value
        val downloaded = downloadedIds.filter { it !in savedIds }.mapNotNull { id ->
            progress[id]?.let { SavedEpisode(it.episode, it.updatedAt) }
        }
        return (saved + downloaded)
            .sortedWith(SavedAndDownloadedBySavedAt<Unit>())
            .map { Mine(it.episode, null, it.savedAt) }
    }

    /** The followed shows, most listened first (time heard across their episodes). */
    fun seeds(): List<PodcastShow> {
        val subs = _subscriptions.value
        val byShow = _progress.value.values.groupBy { it.episode.showBrowseId }
        val order = byShow.entries.sortedWith(PodcastsSeedsSortedByDescending1()).map { it.key }
        val heard = order.mapNotNull { id -> subs.firstOrNull { it.browseId == id } }
        return heard + subs.filterNot { it in heard }
    }

    /** A followed show seen again with other details (a new cover): the stored copy takes them. */
    @Synchronized
    fun refreshCover(show: PodcastShow) {
        val subs = _subscriptions.value
        val i = subs.indexOfFirst { it.browseId == show.browseId }
        if (i < 0) return
        val old = subs[i]
        val fresh = old.copy(
            title = show.title.ifBlank { old.title },
            author = show.author.ifBlank { old.author },
            thumbnailUrl = show.thumbnailUrl ?: old.thumbnailUrl,
            description = show.description ?: old.description,
        )
        if (fresh == old) return
        _subscriptions.value = subs.toMutableList().also { it[i] = fresh }
        save()
    }

    private fun save() {
        val f = file ?: return
        saveFile(f, Saved(_subscriptions.value, _progress.value, _saved.value, _chapters.value))
    }

    // ── YouTube Music ─────────────────────────────────────────────────────────

    /** A show's page; with [language] ("en") the page is asked for in that language. */
    suspend fun show(browseId: String, language: String? = null): PodcastShowPage {
        val page = if (language == null) com.drameto.data.podcasts.show(browseId)
        else PodcastParser.parseShow(browseId, Innertube.browse(browseId, hl = language))
        remember(page.episodes)
        return page
    }

    /** The next page of [show]'s episodes after [token], and the token after that. */
    suspend fun moreEpisodes(show: PodcastShow, token: String): Pair<List<PodcastEpisode>, String?> =
        com.drameto.data.podcasts.moreEpisodes(token, show).also { remember(it.first) }

    suspend fun searchShows(query: String): List<PodcastShow> =
        com.drameto.data.podcasts.searchShows(query)

    suspend fun searchEpisodes(query: String): List<PodcastEpisode> =
        com.drameto.data.podcasts.searchEpisodes(query).also { remember(it) }

    /** The podcasts Home browse; null when it fails. */
    suspend fun fetchPage(): JsonObject? = coroutineScope { homePage() }

    /** The Explore browse; null when it fails. */
    suspend fun fetchExplore(): JsonObject? = coroutineScope { homeExplore() }

    /** The plain Home browse; null when it fails. */
    suspend fun fetchHome(): JsonObject? = coroutineScope { homeHome() }

    /** Shows about [topic]; empty when the search fails. */
    suspend fun fetchMore(topic: String): List<PodcastShow> = coroutineScope { homeMoreTopic(topic).second }

    /**
     * Episodes of several shows as one list, newest first by their (English) dates; episodes
     * without a readable date keep their place in their show and interleave with the others.
     */
    fun newestFirst(byShow: List<List<PodcastEpisode>>): List<PodcastEpisode> {
        val now = System.currentTimeMillis()
        return byShow
            .flatMap { list -> list.mapIndexed { i, e -> Triple(e, PodcastParser.publishedAt(e.published, now) ?: Long.MIN_VALUE, i) } }
            .sortedWith(compareByDescending<Triple<PodcastEpisode, Long, Int>> { it.second }.thenBy { it.third })
            .map { it.first }
            .distinctBy { it.videoId }
    }
}
