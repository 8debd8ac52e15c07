/*
 * Draws one ranked top-song row for the entry at a list index. On click, it plays the whole top
 * list from the clicked song, using the given play context.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drameto.data.history.ReplaySummary
import com.drameto.data.history.TopEntry
import com.drameto.data.model.Song
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

class ReplayPageItemContent(
    private val items: List<TopEntry>,
    private val summary: ReplaySummary,
    private val top: List<Song>,
    private val context: PlayContext,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val e = items[i]
        // Rank is the entry's 1-based position in summary.topSongs, so an entry missing there
        // shows 0. If no song in top matches the entry's videoId, playback starts at index 0.
        RankRow(summary.topSongs.indexOf(e) + 1, e, false, onClick = {
            Player.playAll(
                top,
                top.indexOfFirst { it.videoId == e.song?.videoId }.coerceAtLeast(0),
                context,
            )
        })
    }
}
