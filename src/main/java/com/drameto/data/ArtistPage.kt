package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.ArtistPage

/**
 * Browses the artist page and passes the parsed [ArtistPage] through
 * [ContentFilter].
 */
internal suspend fun MusicRepository.artist(browseId: String): ArtistPage =
    ContentFilter.artist(InnertubeParser.parseArtistPage(Innertube.browse(browseId)))
