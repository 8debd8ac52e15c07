/*
 * Builds what the centre pages show: a count with total length, a collection's kind and contents,
 * and an artist's songs and releases. The artist song list is filtered against LibraryStore's
 * hidden list and dislikes, and lookups are parameters with defaults.
 */
package com.drameto.desktop.ui

import com.drameto.data.MusicRepository
import com.drameto.data.remotePlaylist
import com.drameto.data.SongVersion
import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.library.HiddenList
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.ArtistPage
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import com.drameto.desktop.play.PlayContext
import java.util.HashSet
import java.util.concurrent.CancellationException

/** Message for a page that failed to load. */
const val PAGE_ERROR = "Couldn't load this page"

/**
 * "5 songs, 21 min" beside a heading; "1 song" alone.
 */
fun countAndLength(songs: List<Song>): String {
    // Each duration is split on colons and folded base 60: "3:25" gives 205, and "1:02:03" gives
    // 3723. A song with no duration adds 0.
    val seconds = songs.sumOf { song ->
        song.durationText?.split(":")?.mapNotNull { it.toIntOrNull() }
            ?.fold(0) { acc, part -> acc * 60 + part } ?: 0
    }
    val count = if (songs.size == 1) "1 song" else "${songs.size} songs"
    return when {
        // With no known length, including an empty list, only the count is shown, such as "0
        // songs".
        seconds <= 0 -> count
        // An hour or more cuts off the spare minutes, so 3723 s shows "1 h 2 min". Under an hour
        // rounds to the nearest minute, so 1290 s gives (1290+30)/60 = 22 min.
        seconds >= 3600 -> "$count, ${seconds / 3600} h ${(seconds / 60) % 60} min"
        else -> "$count, ${(seconds + 30) / 60} min"
    }
}

/** The kind of collection a browse id names, told by its prefix. */
fun kindOf(id: String): PlayContext.Kind = when {
    // Any id matching neither check is treated as a playlist.
    id.startsWith("UC") -> PlayContext.Kind.ARTIST
    id.startsWith("MPRE") || id.startsWith("OLAK") -> PlayContext.Kind.ALBUM
    else -> PlayContext.Kind.PLAYLIST
}

/** Fetches one collection page: its header, its songs and the rows that are music videos. */
suspend fun fetchCollection(id: String): CollectionModel.Fetched {
    // One browse response feeds the header, the shelf and the music-video rows.
    val response = Innertube.browse(id)
    val header = InnertubeParser.parseBrowseHeader(response)
    val shelf = InnertubeParser.parsePlaylistShelf(response)
    // The shelf's song list, with its later pages, is the usual route; `collectSongsDeep` is the
    // way in when a browse comes back without one, or with an empty one.
    val songs = shelf?.songs?.takeIf { it.isNotEmpty() }?.plus(MusicRepository.laterPages(shelf.continuation))
        ?: InnertubeParser.collectSongsDeep(response)
    return CollectionModel.Fetched(
        header?.title ?: "",
        header?.subtitle ?: "",
        header?.thumbnailUrl,
        songs,
        InnertubeParser.musicVideoRows(response),
    )
}

/**
 * Settles the rows named in [videoRows], looking each one's version up with [find].
 */
suspend fun List<Song>.songVersions(
    videoRows: Set<String>, find: suspend (Song) -> Song? = SongVersion::of,
): List<Song> = SongVersion.forRows(this, videoRows, find)

/**
 * Every song on the artist's page: the songs the page itself shows, then the full list
 * behind its more-songs link, without duplicates and without hidden or disliked songs.
 * A failed fetch of the full list leaves just the page's own songs.
 */
suspend fun everySongOf(
    page: ArtistPage,
    all: suspend (String) -> List<Song> = { id -> MusicRepository.remotePlaylist(id).songs },
): List<Song> {
    val rest = page.moreSongsBrowseId?.let { id ->
        try {
            all(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    } ?: emptyList()
    // The hidden list is read once, as it stands when the call runs.
    val hidden: HiddenList = LibraryStore.hidden.value
    val seen = HashSet<String>()
    return (page.songs + rest).filter {
        // seen.add returns false for a repeated videoId, so the first copy is kept, and the page's
        // own songs win over the full list's.
        seen.add(it.videoId) && !hidden.hides(it) && !LibraryStore.isDisliked(it.videoId)
    }
}

/** Albums, singles and EPs, in the page's own order, their sections flattened into one list without duplicates. */
fun releasesOf(page: ArtistPage): List<ShelfItem> = page.sections
    .filter {
        // Titles are matched in lower case: any containing album or single, or exactly eps.
        // distinctBy uses browseId, or the title when there is none.
        val title = it.title.lowercase()
        "album" in title || "single" in title || title == "eps"
    }
    .flatMap { it.items }
    .distinctBy { it.browseId ?: it.title }
