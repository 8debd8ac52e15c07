/*
 * One card on a home or search shelf: a song (videoId set) or a browsable album, playlist or
 * artist (browseId set).
 */
package com.drameto.data.model

import kotlinx.serialization.Serializable

/**
 * A shelf card.
 *
 * @param subtitle the dotted line under the title, e.g. "Album • Artist • 2024"
 * @param videoId set when the card plays a song
 * @param browseId set when the card opens a page
 */
@Serializable
data class ShelfItem(
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String? = null,
    val videoId: String? = null,
    val browseId: String? = null,
    val explicit: Boolean = false,
)
