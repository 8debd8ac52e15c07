/*
 * A titled row of cards on the home, explore, search or artist pages.
 */
package com.drameto.data.model

/**
 * A shelf of [items].
 *
 * @param personal true for shelves built from the listener's own taste (picks, top artists), which
 *   the home feed keeps on top
 * @param moreBrowseId the browse id, with [moreParams], of the full list behind the shelf's "more"
 *   button, when it has one (an artist's albums)
 */
data class HomeShelf(
    val title: String,
    val items: List<ShelfItem>,
    val subtitle: String? = null,
    val personal: Boolean = false,
    val moreBrowseId: String? = null,
    val moreParams: String? = null,
)
