package com.drameto.data.lyrics

import kotlinx.serialization.Serializable

/**
 * A named section of a track, spanning [startMs] to [endMs].
 */
@Serializable
data class SongPart(
    val name: String,
    val startMs: Long,
    val endMs: Long,
)
