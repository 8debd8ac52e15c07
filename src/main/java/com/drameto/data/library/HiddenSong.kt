package com.drameto.data.library

import kotlinx.serialization.Serializable

/**
 * A minimal representation of a hidden song.
 */
@Serializable
data class HiddenSong(
    val videoId: String,
    val title: String,
    val artist: String,
    val thumbnailUrl: String? = null,
    val hiddenAt: Long = 0
)
