package com.drameto.desktop.ui

import com.drameto.data.covers.ArtistSignature
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song

/** Everything the artist page shows. [loading] starts out true and
 * [error] holds the failure, if any. */
data class ArtistState(
    val name: String = "",
    val picture: String? = null,
    val sub: String? = null,
    val popular: List<Song> = emptyList(),
    val albums: List<ShelfItem> = emptyList(),
    val fansAlsoLike: List<ShelfItem> = emptyList(),
    val albumsOnly: List<ShelfItem> = emptyList(),
    val singles: List<ShelfItem> = emptyList(),
    /** Releases of others that this artist appears on. */
    val appearsOn: List<ShelfItem> = emptyList(),
    /** The browse id of the full albums grid, when the page links one. */
    val albumsBrowseId: String? = null,
    val albumsParams: String? = null,
    val more: List<HomeShelf> = emptyList(),
    val bio: String? = null,
    val signature: ArtistSignature? = null,
    val every: List<Song> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
