/*
 * Draws one history row for the record at a list index and starts playback when the row is
 * clicked. The play time is formatted with the supplied date formatter. Podcast records play as a
 * single-episode queue. All other records are turned into a song and played as a one-song queue
 * with no play context.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drameto.data.history.PlayRecord
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.Player
import java.text.SimpleDateFormat

class HistoryPageItemContent(
    private val items: List<PlayRecord>,
    private val timeFormat: SimpleDateFormat,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws, so callers must pass indexes taken from this same list.
        val r = items[i]
        PlayRow(
            r = r,
            time = timeFormat.format(r.playedAt),
            modifier = Modifier.padding(start = 24.dp),
            onPlay = {
                if (r.podcast) {
                    // Prefer the episode stored with its progress; otherwise build one from the record.
                    val ep = Podcasts.progress.value[r.videoId]?.episode ?: r.asEpisode()
                    // A one-item list started at index 0 queues only this episode.
                    playEpisodes(listOf(ep), 0)
                }
                else Player.playAll(listOf(r.toSong()), 0, null)
            },
        )
    }
}
