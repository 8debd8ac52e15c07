package com.drameto.desktop.ui

import com.drameto.data.MusicRepository
import com.drameto.data.history.CollectionPlay
import com.drameto.data.history.DailyMixes
import com.drameto.data.history.History
import com.drameto.data.history.ListenedCollections
import com.drameto.data.history.PlayRecord
import com.drameto.data.history.SpeedDial
import com.drameto.data.history.Wrapped
import com.drameto.data.library.HiddenList
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.MoodGenre
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import com.drameto.data.reco.TasteModel
import com.drameto.data.releases.NewReleases
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.Recommender
import com.drameto.desktop.Pages
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The desktop Home page: speed dial, daily mixes, favourite artists, quick picks, mood chips,
 * extra shelves and a recent-history row.
 *
 * A failing mood or "more" source only empties its own part of the page; any other exception
 * during a load publishes the error state. Sources and scope are injectable.
 */
class HomeModel(
    private val sources: Sources = Sources(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * PICKS_KEEP_MS is three hours and PICKS_REPLAY_MS is thirty minutes, both in milliseconds.
     * ALL is the chip label that means no mood. The public entry points turn it into a null mood
     * before calling load.
     */
    companion object {
        const val ALL = "All"
        const val CHIPS = 8
        const val SPEED_DIAL = 60
        const val QUICK_PICKS = 24
        const val PICKS_KEEP_MS = 3 * 60 * 60 * 1000L
        const val PICKS_REPLAY_MS = 30 * 60 * 1000L
        const val EXTRA_SHELVES = 8

        /** The extra shelf sources Home shows, in this order. */
        private val EXTRAS = listOf(
            MusicRepository.HomeSource.LISTENBRAINZ, MusicRepository.HomeSource.SEEDS,
            MusicRepository.HomeSource.ARTISTS, MusicRepository.HomeSource.MOODS,
        )
        const val RECENT = 20
        const val BECAUSE = 10
        const val ARTISTS = 10
    }

    /**
     * Every step publishes through copy on this one flow, so fields a step does not touch keep
     * their earlier values. For example, a failed load keeps the previous shelves and only sets
     * loading and error.
     */
    private val _state = MutableStateFlow(HomeState())
    val state: StateFlow<HomeState> = _state.asStateFlow()
    /**
     * Lets only one load run at a time, so two chip choices cannot interleave their state updates.
     * The own-picks work in refreshPicks runs before its load, under this lock in a separate hold.
     */
    private val lock = Mutex()
    /**
     * Cached mood list. It stays empty until a fetch returns entries, so every load tries again
     * while it is empty.
     */
    private var moods: List<MoodGenre> = emptyList()

    // Own quick-picks pool kept between loads.
    private var ownPicks: List<Song>? = null
    // Newest play time in the history when the own picks were computed or restored.
    @Volatile
    var picksFor: Long? = null
        private set
    // When the current own picks were computed or saved.
    @Volatile
    var picksAt: Long = 0L
        private set

    /**
     * Home's own quick picks: two rounds of the picks source, de-duped by video id. A failing round
     * counts as empty; cancellation is passed on. Records the newest play and the compute time.
     */
    private suspend fun makePicks(): List<Song> {
        val picks = (0 until 2).flatMap {
            try {
                sources.picks()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                emptyList()
            }
        }.distinctBy { it.videoId }
        // Reads the history again here instead of reusing the records load already holds, so this
        // is the newest play as of the moment the picks finished.
        picksFor = sources.history().maxOfOrNull { it.playedAt }
        picksAt = System.currentTimeMillis()
        return picks
    }

    /**
     * Own picks are stale past PICKS_KEEP_MS, or past PICKS_REPLAY_MS once the newest play differs
     * from the one they were computed against.
     */
    private fun picksStale(records: List<PlayRecord>): Boolean {
        // Worked cases: picks 20 minutes old are kept whatever the history says, and picks 3 hours
        // old are stale. Picks 1 hour old are stale only if the newest play has changed. With an
        // empty history the newest play is null, which matches a null picksFor, so they are kept.
        val age = System.currentTimeMillis() - picksAt
        if (age >= PICKS_KEEP_MS) return true
        if (age < PICKS_REPLAY_MS) return false
        return records.maxOfOrNull { it.playedAt } != picksFor
    }

    suspend fun load(mood: String? = null) {
        lock.withLock {
            try {
                val selected = mood ?: ALL
                val hidden = sources.hidden()
                // Local predicate applied to mixes, quick picks and own picks. It is also passed
                // as ::keep to recentSongs.
                fun keep(song: Song) = !hidden.hides(song) && !sources.disliked(song.videoId)
                // Publishes the chip and the loading flag before any other source is called, so
                // the page shows the selection at once.
                _state.update { it.copy(chip = selected, loading = true) }

                // History is read once and shared by speed dial, mixes, artists, the staleness
                // check and the recent row.
                val records = sources.history()
                _state.update {
                    it.copy(
                        speedDial = SpeedDial.fromHistory(
                            hidden.records(records), limit = SPEED_DIAL, collections = sources.collections(),
                        ).filterNot { item -> hidesCard(item, hidden, sources.disliked) },
                        mixes = DailyMixes.build(records, hidden = hidden)
                            .map { mix -> mix.copy(songs = mix.songs.filter { song -> keep(song) }) }
                            .filter { mix -> mix.songs.isNotEmpty() },
                        artists = favouriteArtists(records, hidden),
                    )
                }

                // moods are fetched until a non-empty list arrives; a failure counts as no moods
                if (moods.isEmpty()) moods = runCatching { sources.moods() }.getOrDefault(emptyList())
                // null mood = All chip = the featured home; a mood chip shows only that mood's shelves
                val picked = moods.firstOrNull { it.title == mood }
                // picked is null both for the All chip and for a mood title that matches no
                // fetched mood, so an unknown title loads the featured home shelves. Shelves left
                // empty after the card filter are dropped.
                val shelves = sources.shelves(picked).map { shelf ->
                    shelf.copy(items = shelf.items.filterNot { item -> hidesCard(item, hidden, sources.disliked) })
                }.filter { it.items.isNotEmpty() }
                // the "Quick picks" shelf, else the first shelf holding at least four plain songs
                val songShelf = shelves.firstOrNull { it.title.trim().equals("Quick picks", ignoreCase = true) }
                    ?: shelves.firstOrNull { shelf -> shelf.items.count { item -> item.videoId != null && item.browseId == null } >= 4 }
                // mapNotNull drops every item that Pages.songOf returns null for. The survivors
                // pass the keep filter and are capped at QUICK_PICKS.
                val picks = songShelf?.items.orEmpty().mapNotNull(Pages::songOf).filter { song -> keep(song) }.take(QUICK_PICKS)
                // Only on the All chip: stale own picks are dropped so the code below can restore
                // saved ones or compute new ones.
                if (picked == null && ownPicks != null && picksStale(records)) ownPicks = null
                // restore saved own picks when they are large enough and younger than PICKS_KEEP_MS
                if (picked == null && ownPicks == null) {
                    // A saved (time, songs) pair is accepted only with at least four songs and an
                    // age in [0, PICKS_KEEP_MS). A save time in the future gives a negative age
                    // and is rejected.
                    val saved = sources.savedPicks()?.takeIf { (at, songs) ->
                        songs.size >= 4 && System.currentTimeMillis() - at in 0L until PICKS_KEEP_MS
                    }
                    ownPicks = saved?.second
                    if (saved != null) {
                        picksAt = saved.first
                        // Ties the restored picks to the newest play now in history, so they are
                        // not marked stale by a replay made before they were restored.
                        picksFor = records.maxOfOrNull { it.playedAt }
                    }
                }
                // A mood chip gets no own picks. On All, cached picks are used, or new ones are
                // computed; new ones are cached and saved only when at least four survive the
                // dedupe. A smaller set is still shown this time but is computed again on the next
                // load.
                val mine: List<Song> = if (picked != null) emptyList() else {
                    (ownPicks ?: makePicks().also { fresh ->
                        if (fresh.size >= 4) { ownPicks = fresh; sources.savePicks(fresh) }
                    }).filter { song -> keep(song) }.take(QUICK_PICKS)
                }
                // the remaining home shelves plus the "more" source, de-duped by title
                val extra: List<Pages.Shelf> = if (picked != null) emptyList() else {
                    // The identity check removes exactly the shelf used for quick picks. A failing
                    // "more" source adds nothing. distinctBy keeps the first shelf with a given
                    // title, so home shelves win over "more" shelves with the same title.
                    val rows = shelves.filter { it !== songShelf }
                    (rows + runCatching { sources.more() }.getOrDefault(emptyList())
                        .map { shelf -> shelf.copy(items = shelf.items.filterNot { item -> hidesCard(item, hidden, sources.disliked) }) }
                        .filter { it.items.isNotEmpty() }).distinctBy { it.title }.take(EXTRA_SHELVES)
                }

                // Quick picks come from the own picks when at least four survive, otherwise from
                // the song shelf. If that is also empty, All falls back to recent songs and a mood
                // chip gets an empty row. For example, 3 own picks and an empty song shelf on All
                // show the recent row.
                _state.update {
                    it.copy(
                        chips = listOf(ALL) + moods.take(CHIPS).map { m -> m.title },
                        picks = mine.takeIf { list -> list.size >= 4 }
                            ?: picks.ifEmpty { if (picked == null) recentSongs(records, ::keep) else emptyList() },
                        shelves = if (picked != null) shelves.filter { shelf -> shelf !== songShelf } else emptyList(),
                        more = extra,
                        recent = if (picked != null) emptyList() else recentSongs(records, ::keep),
                        loading = false, error = null,
                    )
                }
            } catch (error: CancellationException) {
                // Must come before the general catch, because CancellationException is an
                // Exception and would otherwise be turned into the error state.
                throw error
            } catch (error: Exception) {
                // Shelves, picks and the other content fields keep whatever the last successful
                // load published.
                _state.update { it.copy(loading = false, error = "Couldn't load Home") }
            }
        }
    }

    /**
     * On the All chip, recomputes the own picks and publishes them when at least four survive the
     * hidden and disliked filters; then reloads the current chip.
     */
    fun refreshPicks() {
        // The chip is read when the coroutine starts, not when refreshPicks is called.
        scope.launch {
            val selected = _state.value.chip
            if (selected == ALL) lock.withLock {
                val hidden = sources.hidden()
                val fresh = makePicks()
                    .filter { song -> !hidden.hides(song) && !sources.disliked(song.videoId) }
                    .take(QUICK_PICKS)
                // With four or more, the new picks are published before the reload. picksAt was
                // just set, so the reload sees picks younger than PICKS_REPLAY_MS and reuses them.
                if (fresh.size >= 4) {
                    ownPicks = fresh
                    sources.savePicks(fresh)
                    _state.update { it.copy(picks = fresh) }
                } else ownPicks = null
            }
            load(if (selected == ALL) null else selected)
        }
    }

    /** Reloads at the current chip. */
    fun retry() {
        // The chip is captured before launching, so a later chip change does not alter what this
        // retry loads.
        val chip = _state.value.chip
        scope.launch { load(if (chip == ALL) null else chip) }
    }

    fun choose(chip: String) { scope.launch { load(if (chip == ALL) null else chip) } }

    // followed artists first, then play-count ranked, deduped by id
    private fun favouriteArtists(records: List<PlayRecord>, hidden: HiddenList): List<ShelfItem> {
        // Counts only plays whose artist id starts with "UC", then ranks artists by number of
        // plays. The first record in each group supplies the name, through Wrapped.mainArtist, and
        // the thumbnail.
        val played = hidden.records(records)
            .filter { it.artistId?.startsWith("UC") == true }
            .groupBy { it.artistId!! }
            .entries.sortedByDescending { it.value.size }
            .map { (id, plays) ->
                val first = plays.first()
                ShelfItem(Wrapped.mainArtist(first.artist), "Artist", first.thumbnailUrl, null, id)
            }
        // Followed artists come first, so distinctBy keeps the followed entry when that artist
        // also appears among the played ones. The result is capped at ARTISTS after the
        // hidden-artist filter.
        return (sources.followed() + played).distinctBy { it.browseId }
            .filterNot { hidden.hidesArtist(it.title, it.browseId) }
            .take(ARTISTS)
    }

    /**
     * take runs after filter, so up to RECENT kept songs are returned even when some recent plays
     * are hidden or disliked.
     */
    private fun recentSongs(records: List<PlayRecord>, keep: (Song) -> Boolean): List<Song> =
        // dedupe first so each song is represented by its newest play, then filter
        records.sortedByDescending { it.playedAt }.distinctBy { it.videoId }
            .map { Song(it.videoId, it.title, it.artist, it.thumbnailUrl, it.durationText, it.artistId, albumName = it.albumName) }
            .filter(keep)
            .take(RECENT)

    /** Injectable data sources; the defaults read the live stores. */
    class Sources(
        val moods: suspend () -> List<MoodGenre> = { sourcesMoods() },
        val shelves: suspend (MoodGenre?) -> List<Pages.Shelf> = { picked -> if (picked != null) Pages.moodShelves(picked) else Pages.home() },
        val history: () -> List<PlayRecord> = { History.records.value },
        val collections: () -> List<CollectionPlay> = { ListenedCollections.plays.value },
        val followed: () -> List<ShelfItem> = { NewReleases.followed.value.map { ShelfItem(it.name, "Artist", it.thumbnailUrl, null, it.browseId) } },
        val hidden: () -> HiddenList = { LibraryStore.hidden.value },
        val disliked: (String) -> Boolean = { LibraryStore.isDisliked(it) },
        val recommender: () -> Recommender = { AppSettings.playback.value.recommender },
        val recommend: suspend (Song, Recommender) -> List<Song> = { seed, preference -> Pages.radioFromSong(seed.videoId, preference) },
        val picks: suspend () -> List<Song> = { Pages.quickpicks() },
        // The extra shelves (ListenBrainz, seeds, artists, moods), then the rest of the home feed;
        // they go first because the feed is capped at EXTRA_SHELVES. The radio picks are left
        // out, as Quick picks come from the same recommender. A source that fails adds nothing.
        val more: suspend () -> List<Pages.Shelf> = {
            EXTRAS.flatMap { source -> runCatching { MusicRepository.extraShelves(source) }.getOrDefault(emptyList()) }
                .map { Pages.Shelf(it.title, it.items) } + Pages.homeMore()
        },
        val savedPicks: () -> Pair<Long, List<Song>>? = { PickStore.load() },
        val savePicks: (List<Song>) -> Unit = { PickStore.save(it) },
        val rank: (List<Song>) -> List<Song> = { songs ->
            TasteModel.rank(songs, TasteModel.Taste(History.records.value, LibraryStore.liked.value.map { it.videoId }.toHashSet()))
        },
    )
}
