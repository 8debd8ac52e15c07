/*
 * A titled row of cards on the home, explore, search or artist pages.
 */
package com.drameto.data.model

/**
 * A shelf of [items].
 *
 * @param personal true for shelves built from the listener's own taste (picks, top artists), which
 *   the home feed keeps on top
 */
data class HomeShelf(
    val title: String,
    val items: List<ShelfItem>,
    val subtitle: String? = null,
    val personal: Boolean = false,
)
