/*
 * Holds Compose-observed sort and filter state for a song table and derives the visible rows;
 * click cycles the sort column, and apply filters by text, then sorts.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drameto.data.model.Song

class TableSort {
    enum class By { TITLE, THIRD, ADDED, LENGTH }

    var by: By? by mutableStateOf(null)
        private set
    var descending by mutableStateOf(false)
        private set
    var filter by mutableStateOf("")
    var finding by mutableStateOf(false)

    /**
     * Repeated clicks on one column go ascending, then descending, then unsorted; clicking a
     * different column restarts at ascending.
     */
    fun click(b: By) {
        if (by != b) {
            by = b; descending = false
        } else if (!descending) {
            descending = true
        } else {
            by = null; descending = false
        }
    }

    internal var addedAt: Map<String, Long> = emptyMap()

    fun apply(all: List<Song>, third: ThirdColumn = ThirdColumn.ALBUM): List<Song> {
        val q = filter.trim()
        // Case-insensitive match on title, artist or album name; a blank filter keeps all songs.
        val base = if (q.isEmpty()) all else all.filter {
            listOf(it.title, it.artist, it.albumName).filterNotNull().any { s ->
                s.contains(
                    q,
                    true
                )
            }
        }
        val s = by ?: return base
        val sorted = when (s) {
            By.TITLE -> base.sortedBy { it.title.lowercase() }
            By.THIRD -> base.sortedBy { (if (third == ThirdColumn.ALBUM) it.albumName ?: it.artist else it.artist).lowercase() }
            // Songs missing from addedAt count as 0, so they sort first when ascending.
            By.ADDED -> base.sortedBy { addedAt[it.videoId] ?: 0L }
            By.LENGTH -> base.sortedBy { seconds(it.durationText) }
        }
        // Reversing also moves songs with missing durations to the top.
        return if (descending) sorted.reversed() else sorted
    }

    // Turns "m:ss" or "h:mm:ss" into seconds; a missing duration sorts last.
    private fun seconds(d: String?): Int =
        d?.split(':')?.mapNotNull { it.trim().toIntOrNull() }
            ?.fold(0) { acc, n -> acc * 60 + n } ?: Int.MAX_VALUE
}
