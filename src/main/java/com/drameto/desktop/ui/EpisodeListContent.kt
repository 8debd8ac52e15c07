/*
 * Fills the episode page's lazy list in display order: the episode's header (picture, show link,
 * title and meta line), the action row, the tab row, then what the chosen tab shows (the
 * description, the transcript lines or the chapters), the comments section and a closing space.
 * Transcript lines and chapters play the episode from where they start; a chapter's ➕/✓ saves it
 * to Your Episodes or takes it out.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.lyrics.LyricLine
import com.drameto.data.model.Song
import com.drameto.data.podcasts.EpisodeInfo
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.Artwork

/**
 * The episode page's items, added to [items]. [chapterNow] is the chapter under the playhead (-1
 * when none); [durationMs] (0 when unknown) closes the last chapter.
 */
fun episodeListContent(
    episode: PodcastEpisode,
    chapters: List<EpisodeInfo.Chapter>,
    videoId: String,
    live: Boolean,
    finished: Boolean,
    nav: Nav,
    song: Song,
    isSaved: Boolean,
    tab: MutableState<EpisodeTab>,
    info: State<EpisodeInfo.Info?>,
    descriptionOpen: MutableState<Boolean>,
    transcript: State<List<LyricLine>?>,
    durationMs: Long,
    chapterNow: Int,
    savedChapters: State<List<Podcasts.SavedChapter>>,
    items: LazyListScope,
) {
    items.item(key = "head") {
        Row(
            Modifier.fillMaxWidth().padding(start = 24.dp, top = 16.dp, end = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Artwork(episode.thumbnailUrl, Modifier.width(256.dp).height(144.dp), RoundedCornerShape(8.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The show's name leads to its page when the episode knows which show it is.
                val show = episode.showBrowseId
                Text(
                    episode.showTitle,
                    Modifier.let { if (show != null) it.clickable { nav.open(Page.Show(show)) } else it },
                    color = K.ink2,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(episode.title, color = K.ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 34.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (live) LiveBadge()
                    val meta = listOfNotNull(episode.whenOrWhy, episode.durationText, "Played".takeIf { finished })
                        .joinToString(" · ")
                    if (meta.isNotEmpty()) Text(meta, color = K.ink3, fontSize = 13.sp)
                }
            }
        }
    }
    items.item(key = "actions") { EpisodeItem(episode, song, isSaved) }
    items.item(key = "tabs") { EpisodeTabRow(chapters, tab) }
    when (tab.value) {
        EpisodeTab.DESCRIPTION -> items.item(key = "description") { DescriptionItem(episode, info, descriptionOpen) }
        EpisodeTab.TRANSCRIPT -> {
            val lines = transcript.value
            when {
                lines == null -> items.item(key = "transcript-wait") { EmptyHint("Loading the transcript…") }
                lines.isEmpty() -> items.item(key = "transcript-none") { EmptyHint("This episode has no transcript.") }
                else -> items.items(lines.size, key = { lyricKey(lines[it]) }) { i ->
                    val line = lines[i]
                    Text(
                        line.text,
                        Modifier.padding(horizontal = 24.dp, vertical = 4.dp).fillMaxWidth(0.7f)
                            .clickable { playFrom(song, line.startMs) },
                        color = K.ink2,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                }
            }
        }
        EpisodeTab.CHAPTERS -> items.items(chapters.size, key = { chapterKey(it, chapters[it]) }) { i ->
            val c = chapters[i]
            // A chapter ends where the next starts; the last one at the episode's end, if known.
            val end = chapters.getOrNull(i + 1)?.startMs ?: durationMs
            val saved = savedChapters.value.any { it.key == Podcasts.chapterKey(videoId, c.startMs) }
            ChapterRow(
                title = c.title,
                imageUrl = c.imageUrl ?: episode.thumbnailUrl,
                lengthText = if (end > c.startMs) chapterLength(end - c.startMs) else null,
                current = i == chapterNow,
                saved = saved,
                onClick = { playFrom(song, c.startMs) },
                onToggleSaved = { Podcasts.setChapterSaved(episode, c.startMs, end, c.title, c.imageUrl, !saved) },
                modifier = Modifier.padding(horizontal = 24.dp),
            )
        }
    }
    items.commentsSection(videoId)
    items.item(key = "end") { Spacer(Modifier.height(80.dp)) }
}
