/*
 * Keeps the search screen's state in one StateFlow and runs every search on its own scope, so
 * results survive the screen going away. Typing goes through query, chip taps through filter, and
 * both end in restart, which cancels the previous job and launches a single new one. That job
 * reads from the replaceable Sources functions, filters out hidden and disliked items, and writes
 * songs, shelves and a top card, or podcast shows and episodes, in one state update. A blank query
 * clears the results back to recents and moods instead of searching.
 */
package com.drameto.desktop.ui

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.library.HiddenList
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.BrowseType
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.MoodGenre
import com.drameto.data.model.SearchResult
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.PodcastShow
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.Pages
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Search state kept outside the screen: debounced search where a newer query cancels the one in
 * flight, so a stale answer is never shown. Moods are offered on an empty query.
 */
class SearchModel(
    private val sources: Sources = Sources(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    /**
     * How long a keystroke waits for the next one before a request goes out; zero or less sends
     * it at once.
     */
    private val debounceMs: Long = 300L,
) {
    /**
     * Every data access goes through these lambdas, so passing other functions swaps the network,
     * settings and library for anything else; the defaults bind to Innertube, Pages, AppSettings,
     * LibraryStore and Podcasts.
     */
    class Sources(
        val search: suspend (query: String, filter: SearchFilter) -> List<SearchResult> = { q, f ->
            InnertubeParser.parseSearchPage(Innertube.search(q, paramsOf(f))).rows
        },
        val moods: suspend () -> List<MoodGenre> = { Pages.moods() },
        val recent: () -> List<String> = { AppSettings.recentSearches.value },
        val remember: (String) -> Unit = { AppSettings.addRecentSearch(it) },
        /** Read each time, so the latest hidden list applies. */
        val hidden: () -> HiddenList = { LibraryStore.hidden.value },
        val disliked: (String) -> Boolean = { LibraryStore.isDisliked(it) },
        val searchShows: suspend (String) -> List<PodcastShow> = { Podcasts.searchShows(it) },
        val searchEpisodes: suspend (String) -> List<PodcastEpisode> = { Podcasts.searchEpisodes(it) },
    )

    /**
     * Recents are read once here and again only by remember and by a blank restart.
     */
    private val _state = MutableStateFlow(SearchState(recent = sources.recent()))
    val state: StateFlow<SearchState> = _state.asStateFlow()

    /**
     * The one search coroutine that may still write results; null while the query is blank, and
     * read by settle to know what to wait for.
     */
    private var job: Job? = null

    init {
        // Moods are the empty query's content, so fetch them up front.
        loadMoods()
    }

    /**
     * A keystroke. Earlier work is cancelled rather than raced, and the request waits out
     * [debounceMs]. The same query is only sent again after an error or while its results have
     * not landed yet. A failing query keeps its old results.
     */
    fun query(q: String) {
        // An empty mood list means the first load failed or came back empty, so going blank
        // retries it.
        if (q.isBlank() && _state.value.moods.isEmpty()) loadMoods()
        // Example: with query "abc", no error and shownFor "abc", typing "abc" again returns here;
        // while shownFor is still "" because results are pending, it is sent again.
        if (q == _state.value.query &&
            _state.value.error == null && (q.isBlank() || _state.value.shownFor == q)
        ) return
        _state.update { it.copy(query = q) }
        restart(wait = true)
    }

    fun filter(f: SearchFilter) {
        // Re-tapping the active chip does nothing, and it keeps the results.
        if (f == _state.value.filter) return
        _state.update { it.copy(filter = f) }
        // A tap is not typing, so no debounce.
        restart(wait = false)
    }

    /**
     * Re-runs the current query and filter at once, with no debounce.
     */
    fun retry() = restart(wait = false)

    /**
     * Record the current query in the recent searches and refresh the recents shown.
     */
    fun remember() {
        val q = _state.value.query.trim()
        // Blank text is never stored as a recent search.
        if (q.isEmpty()) return
        sources.remember(q)
        _state.update { it.copy(recent = sources.recent()) }
    }

    /**
     * Wait out whatever query is in flight, and any one started while waiting as well.
     */
    suspend fun settle() {
        // A restart during join replaces job, so the loop waits again for the newer one; it ends
        // once job is null or still the one just joined.
        while (true) {
            val j = job ?: return
            j.join()
            if (job == j) return
        }
    }

    /**
     * A failure or an empty answer leaves the existing moods as they are, so query and restart
     * keep retrying while the list is empty.
     */
    private fun loadMoods() {
        scope.launch {
            val moods = runCatching { sources.moods() }.getOrElse { emptyList() }
            if (moods.isNotEmpty()) _state.update { it.copy(moods = moods) }
        }
    }

    private fun restart(wait: Boolean) {
        // The superseded coroutine stops at its next suspension, during the delay or a source
        // call, before its final update.
        job?.cancel()
        // Query and filter are captured now; later changes go through another restart that cancels
        // this job.
        val q = _state.value.query.trim()
        val f = _state.value.filter
        if (q.isEmpty()) {
            // Back to the resting sheet, with the recents refreshed.
            job = null
            _state.update {
                it.copy(recent = sources.recent(), top = null, songs = emptyList(), shelves = emptyList(),
                    shows = emptyList(), episodes = emptyList(),
                    loading = false, error = null, shownFor = "")
            }
            // Going blank also retries moods that never arrived.
            if (_state.value.moods.isEmpty()) loadMoods()
            return
        }
        job = scope.launch {
            // If cancelled during this delay, no request goes out at all.
            if (wait && debounceMs > 0) delay(debounceMs)
            // Results already on screen stay while loading.
            _state.update { it.copy(loading = true) }
            try {
                if (f == SearchFilter.PODCASTS) {
                    // Shows and episodes are searched in parallel.
                    val (shows, episodes) = coroutineScope {
                        val shows = async { sources.searchShows(q) }
                        val episodes = async { sources.searchEpisodes(q) }
                        shows.await() to episodes.await()
                    }
                    // Music fields are cleared so the podcast page shows only shows and episodes.
                    _state.update {
                        it.copy(
                            top = null, songs = emptyList(), shelves = emptyList(),
                            shows = shows, episodes = episodes,
                            loading = false, error = null, shownFor = q,
                        )
                    }
                } else {
                    val rows = sources.search(q, f)
                    // The hidden list is read after the search returns, so hides made meanwhile
                    // still apply.
                    val vis = sources.hidden()
                    val notShunned: (Song) -> Boolean = { s ->
                        !vis.hides(s) && !sources.disliked(s.videoId)
                    }
                    // Example: rows TopTrack A, Track A, Track B with B disliked give songs [A];
                    // the first copy of a videoId wins before filtering. Browse rows become a
                    // shelf only when they survive hiding, and the shelves always run Artists,
                    // Albums, Playlists.
                    val songs = rows.mapNotNull { (it as? SearchResult.TopTrack)?.song ?: (it as? SearchResult.Track)?.song }
                        .distinctBy { it.videoId }
                        .filter(notShunned)
                    // Browse rows are hidden the same way as cards.
                    val browse = rows.mapNotNull { (it as? SearchResult.Browse)?.item }
                        .filterNot { hidesCard(ShelfItem(it.title, it.subtitle, null, null, it.browseId), vis, sources.disliked) }
                        .distinctBy { it.browseId }
                    // Only kinds that have something become shelves, so there are no empty headings.
                    val shelves = listOf(
                        BrowseType.ARTIST to "Artists",
                        BrowseType.ALBUM to "Albums",
                        BrowseType.PLAYLIST to "Playlists",
                    ).mapNotNull { (kind, title) ->
                        browse.filter { it.type == kind }
                            .map { ShelfItem(it.title, it.subtitle, it.thumbnailUrl, null, it.browseId, it.explicit) }
                            .takeIf { it.isNotEmpty() }
                            ?.let { HomeShelf(title, it) }
                    }
                    // The top card only on the unfiltered page: the first row if it survived
                    // hiding and is a known kind, else the first song.
                    val top: Any? = if (f == SearchFilter.ALL) {
                        (rows.firstOrNull() as? SearchResult.TopTrack)?.song?.takeIf(notShunned)
                            ?: (rows.firstOrNull() as? SearchResult.Browse)?.item
                                ?.takeIf { it in browse && it.type != BrowseType.OTHER }
                            ?: songs.firstOrNull()
                    } else null
                    // Example for top on ALL: if the first row is a Browse artist that was hidden,
                    // it is not in browse, so top falls back to the first song; the first row
                    // being a hidden TopTrack falls back the same way. Other filters always get a
                    // null top.
                    _state.update {
                        it.copy(
                            top = top, songs = songs, shelves = shelves,
                            shows = emptyList(), episodes = emptyList(),
                            loading = false, error = null, shownFor = q,
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a superseded search does not show "Couldn't search";
                // on the JVM the coroutine cancellation exception is this java.util.concurrent
                // type.
                throw e
            } catch (e: Exception) {
                // Songs, shelves and shownFor stay as they were, so the old results remain and the
                // same text can be sent again.
                _state.update { it.copy(loading = false, error = "Couldn't search") }
            }
        }
    }

    companion object {
        /**
         * The value to hand `Innertube.search` for a filter - null for [SearchFilter.ALL] and for
         * podcasts.
         */
        fun paramsOf(f: SearchFilter): String? = when (f) {
            // ALL sends no params, so Innertube returns its mixed page.
            SearchFilter.ALL -> null
            SearchFilter.SONGS -> com.drameto.data.model.SearchFilter.SONGS.params
            SearchFilter.ALBUMS -> com.drameto.data.model.SearchFilter.ALBUMS.params
            SearchFilter.ARTISTS -> com.drameto.data.model.SearchFilter.ARTISTS.params
            SearchFilter.PLAYLISTS -> com.drameto.data.model.SearchFilter.PLAYLISTS.params
            // Podcasts never reach this value from restart, because that filter searches through
            // the podcast sources instead.
            SearchFilter.PODCASTS -> null
        }
    }
}
