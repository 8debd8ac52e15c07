/*
 * A browsable search hit (artist, album or playlist) and its kind.
 */
package com.drameto.data.model

/** What a [BrowseItem] opens. */
enum class BrowseType { ARTIST, ALBUM, PLAYLIST, OTHER }

/**
 * A search result that opens a page rather than playing a song.
 */
data class BrowseItem(
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    val browseId: String,
    val type: BrowseType,
    val explicit: Boolean = false,
)
