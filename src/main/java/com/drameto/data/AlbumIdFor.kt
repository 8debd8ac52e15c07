/*
 * Looks up a song's album id by asking the watch-next response first and then a filtered song
 * search. Both lookups are wrapped in runCatching, so a failure in one yields null instead of an
 * exception.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.SearchFilter
import com.drameto.data.model.SearchResult
import com.drameto.data.model.Song

/**
 * Recover a track's album browse id.
 *
 * First from the track's own entry in the `next` response; if that gives
 * nothing, from a song search. Any failure along the way counts as no album.
 */
internal suspend fun MusicRepository.albumIdFor(song: Song): String? =
    albumIdViaNext(song.videoId) ?: albumIdViaSearch(song)

/**
 * The current track is included because the lookup targets the queried video itself.
 */
private suspend fun albumIdViaNext(videoId: String): String? = runCatching {
    InnertubeParser.parseWatchQueue(Innertube.next(videoId), includeCurrent = true)
        .firstOrNull { it.videoId == videoId }?.albumId
}.getOrNull()

/**
 * Search for the track by title and first credited artist. A hit with the
 * same video id is preferred; failing that, the first hit with an album, the
 * same title and a matching artist.
 */
private suspend fun MusicRepository.albumIdViaSearch(song: Song): String? = runCatching {
    // Only the first credited name is searched; for "Ann & Bo, Cy", splitting on ", " and " & "
    // gives "Ann".
    val artist = song.artist.split(", ", " & ").first().trim()
    val page = InnertubeParser.parseSearchPage(
        Innertube.search("${song.title} $artist", SearchFilter.SONGS.params),
    )
    // Only Track and TopTrack rows count. The fallback compares titles ignoring case and accepts
    // any artist string that contains the searched name.
    val songs = page.rows.mapNotNull {
        (it as? SearchResult.Track)?.song ?: (it as? SearchResult.TopTrack)?.song
    }
    (songs.firstOrNull { it.videoId == song.videoId }
        ?: songs.firstOrNull { it.albumId != null && it.title.equals(song.title, true) && it.artist.contains(artist, true) })?.albumId
}.getOrNull()
