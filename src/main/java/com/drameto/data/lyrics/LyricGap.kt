/*
 * One long pause in synced lyrics: where the words stop after a line and where the next line
 * begins, as found by instrumentalGaps.
 */
package com.drameto.data.lyrics

/**
 * A pause after the line at [index], from the end of its last sung word ([fromMs]) to the start
 * of the next line ([toMs]).
 */
data class LyricGap(
    val index: Int,
    val fromMs: Long,
    val toMs: Long,
)
