package com.drameto.data.model

/**
 * A mood/genre item.
 *
 * @param title display name shown to the user (e.g. "Chill")
 * @param browseId browse ID used to fetch this category's content
 * @param params opaque params string required by the browse endpoint
 * @param thumbnailUrl cover URL for the tile, if any
 */
data class MoodGenre(
    val title: String,
    val browseId: String,
    val params: String?,
    val thumbnailUrl: String? = null,
)
