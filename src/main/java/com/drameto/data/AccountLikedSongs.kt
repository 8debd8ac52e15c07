/*
 * Gathers the liked-songs playlist across its pages and returns one list, keeping the first copy
 * of any repeated video id.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.Song

/**
 * The liked-songs playlist, plus every continuation page behind it, with
 * duplicates (by video id) dropped.
 *
 * When `parsePlaylistShelf` finds no songs on the page, this falls back to
 * [InnertubeParser.collectSongsDeep]. A page that yields no shelf and no songs
 * at all is an error rather than an empty result.
 */
internal suspend fun MusicRepository.accountLikedSongs(): List<Song> {
    val response = Innertube.browse("VLLM")
    val first = InnertubeParser.parsePlaylistShelf(response)
    // An empty shelf is treated like a missing one, so the deep scan also runs when the shelf
    // parses but has no songs.
    val parsed = first?.songs
        ?.takeIf { it.isNotEmpty() }
        ?: InnertubeParser.collectSongsDeep(response)
    // A parsed shelf with no songs anywhere returns an empty list instead of an error.
    if (first == null && parsed.isEmpty()) error("no liked songs on the page")
    val continued = laterPages(first?.continuation)
    return (parsed + continued).distinctBy { it.videoId }
}
