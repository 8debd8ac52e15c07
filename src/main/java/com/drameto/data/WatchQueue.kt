/*
 * Builds a play-next list from one `Innertube.next` response. The seed song is taken from the
 * parsed queue. The other entries go through `SongIdentity.distinct` with the seed, then
 * `ContentFilter.songs`, then the hidden set, and are appended after the seed.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.data.reco.SongIdentity
import com.drameto.data.settings.AppSettings

/**
 * Resolves the play-next queue for [videoId]: the seed song first, then the rest of the watch queue with
 * duplicates of the seed and anything the user has hidden dropped.
 */
internal suspend fun watchQueue(videoId: String): List<Song> {
    val response = Innertube.next(videoId)
    val fromClient = InnertubeParser.parseWatchQueue(response, AppSettings.playback.value.songsOnly)
    // The seed goes first; if the first parse dropped it, parse the response again to find it.
    val seedMatches = fromClient.filter { it.videoId == videoId }
    val seed = seedMatches.ifEmpty { InnertubeParser.parseWatchQueue(response, includeCurrent = true)
        .filter { it.videoId == videoId } }
    val hidden = LibraryStore.hidden.value
    val others = fromClient.filter { it.videoId != videoId }
    // Only the other entries are filtered. The seed is prepended unfiltered, so it stays at the
    // front even if it is in the hidden set.
    return seed + hidden.songs(ContentFilter.songs(SongIdentity.distinct(others, seed)))
}
