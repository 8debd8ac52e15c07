/*
 * What an artist's page holds once parsed: header, top songs and the shelves below them.
 */
package com.drameto.data.model

/**
 * An artist page.
 *
 * @param songs the top songs shown at the head of the page
 * @param sections the shelves below (albums, singles, videos, fans also like …)
 * @param moreSongsBrowseId the playlist behind "all songs", when the page links one
 */
data class ArtistPage(
    val name: String? = null,
    val thumbnailUrl: String? = null,
    val description: String? = null,
    val monthlyListenerCount: String? = null,
    val subscriberCountText: String? = null,
    val songs: List<Song> = emptyList(),
    val sections: List<HomeShelf> = emptyList(),
    val moreSongsBrowseId: String? = null,
)
