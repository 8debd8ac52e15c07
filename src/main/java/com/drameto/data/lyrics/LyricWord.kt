/*
 * Serializable single word of a lyric line, with its own start and end times.
 */
package com.drameto.data.lyrics

import kotlinx.serialization.Serializable

@Serializable
data class LyricWord(
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
