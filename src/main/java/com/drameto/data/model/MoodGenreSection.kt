package com.drameto.data.model

/**
 * A named section of mood/genre items.
 */
data class MoodGenreSection(
    val title: String,
    val items: List<MoodGenre>,
)
