/*
 * Turns YouTube Music browse and search responses into the desktop's page data: home feed shelves,
 * mood and genre entries, browse-page shelves and song lists. Every shelf list passes through one
 * private filter that drops tiles with nothing to open and shelves left empty. moreHome follows
 * continuation tokens from the first home page and, if nothing comes back, gives the new
 * releases and charts pages instead. Mood entries are kept in a volatile field after the first
 * fetch. Song lookups branch on the browse id prefix and read the songs-only playback setting at
 * call time.
 */
package com.drameto.desktop

import com.drameto.data.MusicRepository
import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.MoodGenre
import com.drameto.data.model.SearchFilter
import com.drameto.data.model.SearchResult
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import com.drameto.data.podcasts.PodcastParser
import com.drameto.data.reco.Recommendations
import com.drameto.data.refreshPicks
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.Recommender
import com.drameto.desktop.ui.everySongOf
import com.drameto.desktop.ui.songVersions
import java.util.concurrent.CancellationException

/**
 * Data behind the desktop pages: the home feed, moods, browse shelves and
 * song lists.
 */
object Pages {

    /** A titled row of tiles. */
    data class Shelf(val title: String, val items: List<ShelfItem>)

    /** A page of the home feed plus the token for the next page; it reads as its shelves. */
    data class HomePage(val shelves: List<Shelf>, val next: String?) : List<Shelf> by shelves

    /** The home feed, first page. */
    suspend fun home(): HomePage {
        val root = Innertube.browse("FEmusic_home")
        return HomePage(
            shelves(InnertubeParser.parseHome(root)),
            InnertubeParser.sectionListContinuation(root),
        )
    }

    /** The next page of the home feed from its continuation token. */
    suspend fun homeMore(token: String): HomePage {
        val root = Innertube.browseContinuation(token)
        return HomePage(
            shelves(InnertubeParser.parseHomeContinuation(root)),
            InnertubeParser.sectionListContinuation(root),
        )
    }

    /** What follows the home feed's first page, as the home model's "more" source reads it. */
    suspend fun homeMore(): List<Shelf> = moreHome()

    /** Drops tiles that have no video id and no browse id (or only a
     *  `FEmusic_` browse id), then drops shelves left empty. */
    private fun shelves(rows: List<HomeShelf>): List<Shelf> = rows
        .map { shelf ->
            Shelf(
                shelf.title,
                shelf.items.filterNot {
                    // A tile is dropped only when it has no video id and its browse id is null or
                    // starts with FEmusic_. A null browse id makes the elvis give true, so the
                    // tile is dropped. A tile with browse id MPRE123 and no video id is kept, and
                    // any tile with a video id is kept.
                    it.videoId == null && (it.browseId?.startsWith("FEmusic_") ?: true)
                },
            )
        }
        .filter { it.items.isNotEmpty() }

    /** "Moods & genres" page → its mood/genre entries, flattened across its
     *  sections, deduped by title and capped at 24. Cached after the first
     *  fetch. */
    @Volatile
    private var moodCache: List<MoodGenre>? = null

    suspend fun moods(): List<MoodGenre> {
        // A non-null cache returns at once. An empty list is non-null, so an empty first result is
        // cached and never fetched again.
        moodCache?.let { return it }
        val root = Innertube.browse("FEmusic_moods_and_genres")
        // Sections are flattened, deduplicated and then cut, in that order. For example, 30
        // entries with 5 repeated titles leave 25, and the first 24 of those are kept. distinctBy
        // keeps the first entry for each title.
        val genres = InnertubeParser.parseMoodAndGenres(root)
            .flatMap { it.items }
            .distinctBy { it.title }
            .take(24)
        moodCache = genres
        return genres
    }

    /** Shelves from any browse page (new releases, charts, mood pages...).
     *  `params` are passed along when present. */
    suspend fun shelves(browseId: String, params: String? = null): List<Shelf> {
        val root = Innertube.browse(browseId, params)
        // If the page yields no shelves under the first-page layout, it is parsed again under the
        // continuation layout.
        val rows = InnertubeParser.parseHome(root).ifEmpty { InnertubeParser.parseHomeContinuation(root) }
        return shelves(rows)
    }

    /** The shelves of one mood or genre chip. */
    suspend fun moodShelves(mood: MoodGenre): List<Shelf> = shelves(mood.browseId, mood.params)

    /** "More" shelves for the home page body: the new releases and charts
     *  browse pages, fetched one after the other. A failed page is skipped
     *  rather than failing the rest. */
    suspend fun moreForHome(): List<Shelf> =
        listOf("FEmusic_new_releases", "FEmusic_charts")
            .flatMap { id -> runCatching { shelves(id) }.getOrDefault(emptyList()) }

    /** What follows the home feed's first page (which Home already holds): up to three
     *  continuation pages; a page that fails ends the walk and keeps what came before. */
    suspend fun moreHome(): List<Shelf> {
        val first = home()
        val rest = mutableListOf<Shelf>()
        var token = first.next
        var pages = 0
        // The loop stops when there is no next token or after three continuation pages, so the
        // first page plus three more gives at most four pages.
        while (token != null && pages < 3) {
            // Cancellation is rethrown so the coroutine stops instead of being handled as a failed
            // page. Any other exception ends the walk and keeps the shelves gathered so far.
            val more = try { homeMore(token) } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                break
            }
            rest += more.shelves
            token = more.next
            pages++
        }
        // The fallback applies when the first page had no token, when the first continuation
        // failed, or when the continuations held only empty shelves.
        if (rest.isNotEmpty()) return rest
        // Nothing past the first page came back: the extra browse pages instead.
        return moreForHome()
    }

    /** A shelf row card for a song result. */
    internal fun cardOf(song: Song) =
        ShelfItem(song.title, song.artist, song.thumbnailUrl, song.videoId, null, song.isExplicit == true)

    /** Song rows for a query, from the songs-filtered search; falls back to
     *  the plain search only when the filtered page yielded no song rows. */
    suspend fun search(query: String): List<Song> {
        // The first request uses the songs filter params. The unfiltered search runs only when
        // that request returns no song rows.
        val songs = songsIn(InnertubeParser.parseSearchPage(Innertube.search(query, SearchFilter.SONGS.params)).rows)
        if (songs.isNotEmpty()) return songs
        return songsIn(InnertubeParser.parseSearchPage(Innertube.search(query)).rows)
    }

    /** Every track behind an artist channel (`UC…`), an album/playlist
     *  (`MPRE…`/`OLAK…`), or a podcast show page (`MPSP…`). Variants dropped
     *  per settings. */
    suspend fun songsOf(browseId: String): List<Song> {
        val page = Innertube.browse(browseId)
        // The prefixes are checked in order: UC, then MPSP. Any other id is read as a playlist or
        // album page.
        if (browseId.startsWith("UC")) {
            // Everything behind the channel.
            return everySongOf(InnertubeParser.parseArtistPage(page))
        }
        if (browseId.startsWith("MPSP")) {
            return PodcastParser.parseShow(browseId, page).episodes.map { it.toSong() }
        }
        // The playlist shelf, with its later pages, is used when it exists and has songs. A missing
        // or empty shelf falls through to the deep collection over the whole page.
        val shelf = InnertubeParser.parsePlaylistShelf(page)
        val songs = shelf?.songs
            ?.takeIf { it.isNotEmpty() }
            ?.plus(MusicRepository.laterPages(shelf.continuation))
            ?: InnertubeParser.collectSongsDeep(page)
        // With "songs only" on, album pages drop the rows they tag as music
        // videos.
        val album = browseId.startsWith("MPRE") || browseId.startsWith("OLAK")
        // The setting is read on each call, so a change applies to the next song lookup.
        if (album && AppSettings.playback.value.songsOnly) {
            return songs.songVersions(InnertubeParser.musicVideoRows(page))
        }
        return songs
    }

    /** The account's own quick picks: the songs of the first shelf a picks refresh brings. */
    suspend fun quickpicks(): List<Song> =
        MusicRepository.refreshPicks().await().firstOrNull()?.items.orEmpty().mapNotNull(::songOf)

    /**
     * Songs to follow [videoId] from the chosen engine. The seed's details (which the other
     * engines match on) come from its own watch-queue entry; without one YouTube's radio answers.
     */
    suspend fun radioFromSong(videoId: String, engine: Recommender): List<Song> {
        val seed = InnertubeParser.parseWatchQueue(Innertube.next(videoId), includeCurrent = true)
            .firstOrNull { it.videoId == videoId }
            ?: return Recommendations.youtube(videoId)
        return Recommendations.after(seed, engine).songs
    }

    /** The queueable song behind a playable tile, if it has one. */
    internal fun songOf(item: ShelfItem): Song? =
        item.videoId?.let { id ->
            Song(
                videoId = id,
                title = item.title,
                artist = artistIn(item.subtitle),
                thumbnailUrl = item.thumbnailUrl,
                isExplicit = item.explicit,
            )
        }

    /** Dotted card subtitles are `kind • Artist • plays` (albums) or
     *  `Artist • …` (songs): the artist is the first non-empty segment that
     *  isn't a kind word or a plays/views count. */
    private val KINDS = setOf("Song", "Video", "Single", "Album", "EP", "Playlist")

    /**
     * For example, "Album • Artist X • 1.2M plays" skips "Album" and returns "Artist X". If every
     * segment is excluded, as in "Song", the whole subtitle is returned.
     */
    internal fun artistIn(subtitle: String): String = subtitle.split(" • ").map { it.trim() }
        .firstOrNull { it.isNotEmpty() && it !in KINDS && !it.endsWith("plays") && !it.endsWith("views") }
        ?: subtitle
    /** Song rows from a parsed page, deduped by video id; `Browse` results
     *  are not songs. */
    internal fun songsIn(rows: List<SearchResult>): List<Song> = rows.mapNotNull {
        // When a video id repeats, distinctBy keeps the first row with that id.
        when (it) {
            is SearchResult.TopTrack -> it.song
            is SearchResult.Track -> it.song
            is SearchResult.Browse -> null
        }
    }.distinctBy { it.videoId }
}
