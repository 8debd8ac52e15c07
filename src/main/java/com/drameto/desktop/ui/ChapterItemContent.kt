/*
 * Renders one row of an episode's chapter list inside a lazy list. For the chapter at the given
 * index, it works out the chapter's end, whether it is saved and whether it is playing. It then
 * passes these to ChapterRow together with remembered play and save actions.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drameto.data.model.Song
import com.drameto.data.podcasts.EpisodeInfo
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.Podcasts

private class ChapterItemContent(
    private val items: List<EpisodeInfo.Chapter>,
    private val chapters: List<EpisodeInfo.Chapter>,
    private val durationMs: Long,
    private val episode: PodcastEpisode,
    private val chapterNow: Int,
    private val song: Song,
    private val savedChapters: State<List<Podcasts.SavedChapter>>,
    private val videoId: String
)
{
    @Composable
    operator fun LazyItemScope.invoke(index: Int)
    {
        val c = items[index]
        // The end is looked up in chapters by the same index as items, so the two lists must line
        // up index for index.
        val end = EpisodeInfo.chapterEndMs(chapters, index, durationMs)
        // Saved state is matched by the key built from videoId and the chapter start, not by
        // title.
        val kept = savedChapters.value.any { it.key == Podcasts.chapterKey(videoId, c.startMs) }
        ChapterRow(
            title = c.title,
            imageUrl = c.imageUrl ?: episode.thumbnailUrl,
            lengthText = if (end > c.startMs) chapterLength(end - c.startMs) else null,
            current = index == chapterNow,
            saved = kept,
            onClick = remember(song, c) { chapterPlayAction(c, song) },
            onToggleSaved = remember(episode, c, end, kept) { chapterSaveAction(episode, c, end, kept) },
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
