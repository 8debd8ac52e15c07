/*
 * Serializable lyric line with a start and end time, text and timed words; kotlinx.serialization
 * lets defaulted fields be omitted when decoding.
 */
package com.drameto.data.lyrics

import kotlinx.serialization.Serializable

@Serializable
data class LyricLine(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val words: List<LyricWord>,
    val wordSynced: Boolean,
    val voice: Int = 0,
    val background: String? = null,
    val rtl: Boolean? = null,
)
