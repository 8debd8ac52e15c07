/*
 * Finds an artist channel id for a song by trying its watch queue first, then an artist-filtered
 * search; any failure yields null.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.BrowseType
import com.drameto.data.model.SearchFilter
import com.drameto.data.model.SearchResult
import com.drameto.data.model.Song

/**
 * Resolve the artist's channel id for a song: first from the song's own entry in its watch queue,
 * else from an artist search on the first credited name.
 */
internal suspend fun lookupArtistId(song: Song): String? {
    // An exception here is swallowed, so the search fallback still runs.
    runCatching {
        val q = InnertubeParser.parseWatchQueue(Innertube.next(song.videoId), includeCurrent = true)
        q.firstOrNull { it.videoId == song.videoId }?.artistId
            ?.let { return it }
    }
    return runCatching {
        // For "A, B & C" only "A" is searched; both separators split the credit.
        val q = song.artist.split(", ", " & ").first().trim()
        InnertubeParser.parseSearchPage(Innertube.search(q, SearchFilter.ARTISTS.params))
            .rows.firstNotNullOfOrNull { (it as? SearchResult.Browse)?.item?.takeIf { i -> i.type == BrowseType.ARTIST }?.browseId }
    }.getOrNull()
}
