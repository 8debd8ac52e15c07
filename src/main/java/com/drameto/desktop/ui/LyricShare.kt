/*
 * Holds at most one open lyric-share sheet as a StateFlow, which open sets and close clears, while
 * pick cuts out the chosen span of lines.
 */
package com.drameto.desktop.ui

import com.drameto.data.model.Song
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The lyric card's roll-call: a pick-and-share sheet drawing what is playing.
 *  [lines] the song's words.
 *  [start] where the first line sits, so the sheet opens on what is sung. */
object LyricShare {
    data class Open(val song: Song, val lines: List<String>, val start: Int)

    private val _open = MutableStateFlow<Open?>(null)
    val open: StateFlow<Open?> = _open.asStateFlow()

    /** Raise the sheet. Silence for a song with no words. */
    fun open(song: Song, lines: List<String>, start: Int) {
        /**
         * A song whose lines are all blank leaves the state untouched, and start is clamped to the
         * list, so 7 on five lines becomes 4.
         */
        if (lines.any(String::isNotBlank)) _open.value = Open(song, lines, start.coerceIn(0, lines.lastIndex))
    }

    fun close() { _open.value = null }

    /** The lines between [from] and [to] inclusive, up to four held. */
    fun pick(lines: List<String>, from: Int, to: Int): List<String> {
        val a = minOf(from, to).coerceAtLeast(0)
        val b = maxOf(from, to).coerceAtMost(minOf(a + 3, lines.lastIndex))
        return lines.subList(a, b + 1).filter(String::isNotBlank)
    }
}
