/*
 * Small helpers read and write Compose state holders, record panel and chapter-list positions in
 * root coordinates, and open song or artist menus at a given offset. ChapterSection draws an
 * episode's chapter list from the playback position. It sends taps to a Connect device or the
 * local player, and sends save toggles to Podcasts.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.comments.SongComments
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.connect.KlangConnect
import com.drameto.data.model.Song
import com.drameto.data.podcasts.EpisodeInfo
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.Player
import com.drameto.desktop.Progress
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the stored vertical position. A composable that calls this subscribes to the state, so it
 * recomposes when the position changes.
 */
private fun panelYOf(panelY: MutableState<Float>): Float = panelY.value

private fun chaptersYOf(chaptersY: MutableState<Float>): Float = chaptersY.value

private fun isHovered(hovered: State<Boolean>): Boolean = hovered.value

private fun commentsOf(comments: State<List<SongComments.Comment>>): List<SongComments.Comment> =
    comments.value

/**
 * Stores the panel's top edge in root coordinates. The write notifies every reader of panelY.
 */
private fun onPanelPositioned(panelY: MutableState<Float>, coordinates: LayoutCoordinates) {
    panelY.value = coordinates.positionInRoot().y
}

/**
 * Wraps the single song in a list, because SongMenus.show takes a list of songs.
 */
internal fun openSongMenu(song: Song, at: Offset) = SongMenus.show(listOf(song), at)

internal fun openArtistMenuAt(scope: CoroutineScope, nav: Nav, song: Song, at: Offset) =
    openArtistMenu(scope, nav, song, at)

/**
 * Same as onPanelPositioned, but for the chapter list's top edge.
 */
private fun onChaptersPositioned(chaptersY: MutableState<Float>, coordinates: LayoutCoordinates) {
    chaptersY.value = coordinates.positionInRoot().y
}

/** A podcast episode's chapter markers: a header trailed by a "Show all" that opens the episode page,
 *  then a window of rows around the current chapter. Tapping a row seeks to it; its toggle saves or
 *  unsaves the chapter. */
@Composable
internal fun ColumnScope.ChapterSection(
    chapters: List<EpisodeInfo.Chapter>,
    remote: ConnectDevice?,
    progressNow: Progress,
    nav: Nav,
    episode: PodcastEpisode,
    song: Song,
    savedChapters: State<List<Podcasts.SavedChapter>>,
    positionNow: Long,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Chapters",
            color = K.ink,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = "Show all (${chapters.size})",
            color = K.ink2,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable { nav.open(Page.Episode(song.videoId)) },
        )
    }
    // Finds the last chapter whose start is at or before the playhead. For starts 0, 60000 and
    // 120000 with the position at 90000, this gives 1. It gives -1 when the list is empty or
    // playback is before the first start, so no row is marked current.
    val current = chapters.indexOfLast { it.startMs <= positionNow }
    // A Connect target reports its own duration; the local player's is used otherwise.
    val durationMs = if (remote != null) remote.state?.durationMs ?: 0L else progressNow.durationMs
    chapterWindow(chapters.size, current, 4).forEach { i ->
        val c = chapters[i]
        val chapterEnd = EpisodeInfo.chapterEndMs(chapters, i, durationMs)
        // Matches by the key made from the video id and the chapter start. Reading
        // savedChapters.value here makes the rows recompose when saves change.
        val isSaved = savedChapters.value.any { it.key == Podcasts.chapterKey(song.videoId, c.startMs) }
        // A length is shown only when the end is after the start. For example, an end of 180000
        // and a start of 120000 pass 60000 to chapterLength. onToggleSaved sends the opposite of
        // the isSaved value read at composition.
        ChapterRow(
            title = c.title,
            imageUrl = c.imageUrl ?: song.thumbnailUrl,
            lengthText = if (chapterEnd > c.startMs) chapterLength(chapterEnd - c.startMs) else null,
            current = i == current,
            saved = isSaved,
            onClick = {
                // A Connect target seeks on its host, not here.
                if (remote != null) KlangConnect.control(remote.id, "seek", c.startMs) else Player.seekTo(c.startMs)
            },
            onToggleSaved = {
                Podcasts.setChapterSaved(
                    episode, c.startMs, chapterEnd, c.title, c.imageUrl, !isSaved
                )
            },
            picture = 64.dp,
        )
    }
}
