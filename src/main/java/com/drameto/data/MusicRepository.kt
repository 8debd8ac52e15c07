/*
 * Reads the home feed and the account's library playlists through Innertube on the IO dispatcher.
 * libraryPlaylists pages through the liked-playlists browse and deduplicates by browseId. When
 * that grid is empty it falls back to looser layouts and then the landing page. It caches the
 * result under the current LibraryCache owner only if Innertube.cookie is unchanged. A cached
 * result also starts a background job on the shared scope that calls collection for each playlist,
 * and each new call cancels the previous job.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.library.LibraryCache
import com.drameto.data.model.ArtistPage
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import com.drameto.data.reco.HomeSeed
import com.drameto.data.settings.AppSettings
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MusicRepository {
    /**
     * SupervisorJob keeps one failed warm job from cancelling the scope, so later warm passes can
     * still launch on it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held so the next libraryPlaylists call can cancel a warm pass started for an older result.
     */
    private var libraryWarmJob: Job? = null

    /** Runs a block off the main thread, under the caller's cancellation. */
    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    /** The home feed's shelves. */
    suspend fun home(): List<HomeShelf> = io {
        coroutineScope { InnertubeParser.parseHome(Innertube.browse("FEmusic_home")) }
    }

    /** The account's saved playlists, read page by page from the library.
     *
     *  @throws LibrarySignedOut when the library page answers signed out and
     *  no playlists were found. */
    suspend fun libraryPlaylists(strict: Boolean): List<ShelfItem> = io {
        // The session is read before the network call, and compared
        // after it, so that a result read under one account is not
        // cached under another one's key.
        val cookieAtStart = Innertube.cookie
        val liked = Innertube.browse("FEmusic_liked_playlists")
        val page = InnertubeParser.parseLibraryItemPage(liked)
        val seen = mutableMapOf<String, ShelfItem>()
        // Keyed by browseId, putIfAbsent keeps the first copy of a duplicate, and items with a
        // null browseId are dropped.
        for (item in page.items) item.browseId?.let { seen.putIfAbsent(it, item) }
        var continuation = page.continuation
        var pages = 0
        // pages counts continuation pages fetched; the post-increment lets at most 25 through, and
        // a 26th attempt leaves pages at 26.
        while (continuation != null && pages++ < 25) {
            val token = continuation
            // In non-strict mode a failed page ends the loop with what was gathered so far;
            // cancellation always propagates.
            val next = runCatching { InnertubeParser.parseLibraryItemPage(Innertube.browseContinuation(token)) }
                .onFailure { if (it is CancellationException || strict) throw it }
                .getOrNull() ?: break
            val before = seen.size
            for (item in next.items) item.browseId?.let { seen.putIfAbsent(it, item) }
            // Stop when nothing new arrived or the token repeats: a repeating response would
            // otherwise send the pass around until the cap.
            if (seen.size == before || next.continuation == token) break
            continuation = next.continuation
        }
        // Example: if 25 pages are fetched and a token is still pending, pages ends at 26, so
        // strict mode fails here; any earlier break leaves pages at 25 or below.
        check(pages <= 25 || !strict) { "more than 25 pages of playlists" }
        val results = seen.values.toList()
            .ifEmpty {
                // No playlists in the usual grid: log which layout the page
                // used, then look for playlists in any layout of the page and,
                // after that, on the library landing page.
                DebugLog.w("Library", "No playlists on the library page: ${InnertubeParser.describeLibrary(liked)}")
                InnertubeParser.looseLibraryPlaylists(liked).ifEmpty {
                    runCatching { Innertube.browse("FEmusic_library_landing") }
                        .onFailure { if (it is CancellationException) throw it }
                        .getOrNull()?.let { landing ->
                            DebugLog.d("Library", "Library landing page: ${InnertubeParser.describeLibrary(landing)}")
                            // On the landing page only items whose browseId starts with VL are
                            // kept, and the loose parser is tried there only if none are.
                            InnertubeParser.parseLibraryItemPage(landing).items
                                .filter { it.browseId?.startsWith("VL") == true }
                                .ifEmpty { InnertubeParser.looseLibraryPlaylists(landing) }
                        }.orEmpty()
                }.also {
                    // The library page answered signed out: surface it as
                    // such instead of reporting no playlists.
                    if (it.isEmpty() && InnertubeParser.answeredSignedOut(liked)) {
                        throw LibrarySignedOut()
                    }
                    if (it.isNotEmpty()) DebugLog.d("Library", "Found ${it.size} playlists in another layout")
                }
            }
        // Only a result read under the same account is cached.
        if (Innertube.cookie != cookieAtStart) {
            // A strict caller gets an IllegalStateException; otherwise the playlists are returned
            // but neither cached nor warmed.
            check(!strict) { "the account changed while its playlists were read" }
            return@io results
        }
        // The owner is captured once, so the save and the whole warm pass are tied to the account
        // current at this point.
        val owner = LibraryCache.owner()
        results.also { playlists ->
            LibraryCache.savePlaylists(playlists, owner)
            // Warm the playlists' contents in the background, for this
            // account only.
            libraryWarmJob?.cancel()
            libraryWarmJob = scope.launch {
                // One id at a time, stopping once the account changes.
                for (item in playlists) {
                    val id = item.browseId ?: continue
                    // Checked before every id, so an account switch mid-pass stops the job before
                    // it reads another playlist.
                    if (LibraryCache.owner() != owner) return@launch
                    if (LibraryCache.fresh(id, owner)) continue
                    try {
                        collection(id)
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling libraryWarmJob ends the loop instead of
                        // being swallowed as one failed playlist.
                        throw e
                    } catch (e: Exception) {
                        // Warming is best-effort: a playlist that fails is skipped.
                    }
                }
            }
        }
    }

    // --- Home: the first page's follow-up and its extra shelves (HomeBody, FollowHome*) ---

    /** Where the home feed's extra shelves come from; each fills its own slot, by ordinal. */
    enum class HomeSource { RADIO, SEEDS, ARTISTS, MOODS, LISTENBRAINZ }

    /** Shelves and when they were fetched. */
    data class Fetched(val shelves: List<HomeShelf>, val at: Long)

    /** How long a source's extra shelves are reused before they are fetched again. */
    private const val EXTRAS_KEEP_MS = 30 * 60_000L

    internal val extrasCache: MutableMap<HomeSource, Fetched> = ConcurrentHashMap()

    /** The seed shelves with the artist ids they were built from. */
    @Volatile
    internal var seedCache: Pair<List<String>, Fetched>? = null

    /** Personal picks fetched ahead of the next home load (see refreshPicks). */
    @Volatile
    internal var nextPicks: Deferred<List<HomeShelf>>? = null

    /** Set by a pull to refresh: the next home load drops its caches first. */
    internal val homeRefreshRequested = AtomicBoolean(false)
    internal val homeRefreshes = AtomicInteger(0)

    /** Fixed for the run, so seeded shuffles differ between launches but not between loads. */
    internal val launchShuffle: Int = Random.nextInt(1_000_000)

    @Volatile
    internal var homeMoreJob: Job? = null

    internal val _homeMore = MutableStateFlow<List<HomeShelf>>(emptyList())

    /** The shelves that trickle in after the home feed's first page. */
    val homeMore: StateFlow<List<HomeShelf>> = _homeMore.asStateFlow()

    internal val _seeds = MutableStateFlow<List<HomeSeed.Artist>>(emptyList())

    /** The followed artists the seed shelves were built from. */
    val seeds: StateFlow<List<HomeSeed.Artist>> = _seeds.asStateFlow()

    /** Artist channel ids found for history entries, by entry key. */
    internal val personalArtistIds: MutableMap<String, String> = ConcurrentHashMap()

    /** Asks for a fresh home on the next load. */
    fun requestHomeRefresh() {
        homeRefreshes.incrementAndGet()
        homeRefreshRequested.set(true)
    }

    /** Shelves with the same title (and subtitle) count as one. */
    internal fun dedupeKey(shelf: HomeShelf): String =
        shelf.title.trim().lowercase() + "|" + shelf.subtitle?.trim()?.lowercase().orEmpty()

    /** One source's extra shelves, reused for half an hour, content-filtered. */
    internal suspend fun extraShelves(source: HomeSource): List<HomeShelf> {
        val now = System.currentTimeMillis()
        extrasCache[source]?.takeIf { now - it.at in 0 until EXTRAS_KEEP_MS }?.let { return ContentFilter.shelves(it.shelves) }
        val shelves = coroutineScope {
            when (source) {
                HomeSource.RADIO -> radioShelf(AppSettings.playback.value.recommender)
                HomeSource.SEEDS -> SeedShelvesLoader().load()
                HomeSource.ARTISTS -> artistShelves()
                HomeSource.MOODS -> moodShelves()
                HomeSource.LISTENBRAINZ -> listenBrainzShelf()
            }
        }
        extrasCache[source] = Fetched(shelves, now)
        return ContentFilter.shelves(shelves)
    }

    // --- Collections ---

    /** A playlist, album or mix with all its pages. */
    suspend fun collection(id: String): Collection = fetchCollection(id, null)

    /**
     * A radio mix that has no browse page, built from its seed song's watch queue (the seed
     * first). Null for a mix without a seed video (RDAMVM + id) or an empty queue.
     */
    internal suspend fun mixCollection(browseId: String, mixId: String): Collection? {
        val seed = mixId.removePrefix("RDAMVM").removePrefix("RD").takeIf { it.length == 11 } ?: return null
        val songs = ContentFilter.songs(
            InnertubeParser.parseWatchQueue(Innertube.next(seed), AppSettings.playback.value.songsOnly, includeCurrent = true)
        )
        val first = songs.firstOrNull() ?: return null
        return Collection(browseId, "Mix - ${first.title}", first.artist, first.thumbnailUrl, songs)
    }

    /** The songs of every playlist page behind [token] (at most 100 pages; a repeated token ends it). */
    internal suspend fun laterPages(token: String?): List<Song> {
        val songs = mutableListOf<Song>()
        val seen = HashSet<String>()
        var next = token
        while (next != null && seen.add(next) && seen.size <= 100) {
            val page = nextPlaylistPage(next)
            songs += page.songs
            next = page.continuation
        }
        return songs
    }

    // --- Artists ---

    /**
     * The channel id of a song's artist [name] (the song's first credited artist when null): the
     * song's own id or watch-queue entry for its first artist, a search for anyone else.
     */
    suspend fun artistIdFor(song: Song, name: String? = null): String? {
        val first = song.artist.split(", ", " & ").first().trim()
        if (name == null || name.trim().equals(first, ignoreCase = true) || name.trim() == song.artist.trim()) {
            return song.artistId ?: lookupArtistId(song)
        }
        return artistIdSearch(name.trim())
    }

    /** An artist's page as the home's personal shelves read it. */
    internal suspend fun personalArtistPage(id: String): ArtistPage = artist(id)
}
