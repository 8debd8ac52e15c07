/*
 * Renders one row of a lazy list of saved items: a chapter row when the item holds a chapter,
 * otherwise an episode row. Callbacks are action objects kept in remember and keyed on the values
 * they capture, so they are rebuilt only when those inputs change.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.Podcasts

/**
 * Serves as a lazy list item lambda, and index must lie within items.
 */
class YourEpisodesItem(
    private val items: List<Podcasts.Mine>,
    private val nav: Nav,
    private val episodes: List<PodcastEpisode>,
    private val progress: State<Map<String, Podcasts.Progress>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        val e = m.episode
        val chapter = m.chapter
        if (chapter != null) {
            SavedChapterRow(
                chapter = chapter, dateText = e.whenOrWhy,
                onPlay = remember(e, chapter) { OpenChapterAction(e, chapter) },
                onRemove = remember(chapter) { DismissChapterAction(chapter) },
                onOpen = remember(nav, e) { OpenEpisodeAction(e, nav) },
            )
        } else {
            // Reading progress.value ties this row to changes in the map, and a missing entry
            // gives watched false and no resume position.
            val p = progress.value[e.videoId]
            // Blank show titles and null parts are left out of meta, so "", "Mon", "12:00" joins
            // to "Mon · 12:00".
            EpisodeRow(
                title = e.title,
                meta = listOfNotNull(e.showTitle.ifBlank { null }, e.whenOrWhy, e.durationText).joinToString(" · "),
                imageUrl = e.thumbnailUrl,
                live = rememberLive(e),
                watched = p?.finished == true,
                // Resume position only for unfinished episodes that were actually started
                progressMs = p?.positionMs?.takeIf { !p.finished }?.takeIf { it > 0 },
                onToggleWatched = remember(e, p) { MarkPlayedAction(e, p) },
                onPlay = remember(episodes, e) { PlayEpisodesAction(episodes, episodes.indexOf(e)) },
                onOpen = remember(nav, e) { OpenEpisodeAction(e, nav) },
                onAddToQueue = remember(e) { EpisodeQueueAction(e) },
                onMenu = remember(e) { EpisodeMenuOpener(e) },
            )
        }
    }
}
