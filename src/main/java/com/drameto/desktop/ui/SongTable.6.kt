/*
 * Draws one song row of a list and turns pointer input on it into selection, playback, a context
 * menu and drag reordering. The row reads the Player queue and index, the download entries and the
 * selection ids as state, so highlighting, the playing indicator and the downloaded badge update
 * when those change. One long-running pointer loop (handleSongRowPointer) handles each press in
 * order: menu, play, or select (Shift extends, Ctrl toggles), then follows the same press until
 * release, turning a vertical drag into whole-row moves and any other drag into a drag of the songs
 * to a drop target. Playing and moving go back to the caller through play and onMove, keyed by the
 * row index.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DownloadForOffline
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.drameto.data.download.DownloadState
import com.drameto.data.download.Downloads
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.desktop.Cover
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext
import kotlin.math.roundToInt

/**
 * The index i must be the song's position in songs, because drag targets are clamped to
 * songs.lastIndex. A null added hides the date column, and plays adds the play-count column.
 */
@Composable
fun SongRow(
    i: Int,
    song: Song,
    songs: List<Song>,
    selection: Selection,
    context: PlayContext,
    own: String?,
    third: ThirdColumn,
    numbered: Boolean,
    added: Long?,
    play: (Int) -> Unit,
    onMove: ((Int, Int) -> Unit)?,
    plays: Boolean = false,
) {
    val nav = LocalNav.current
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    val pickedState = selection.ids.collectAsState()
    val picked by pickedState
    val current by Player.queue.collectAsState()
    val index by Player.index.collectAsState()
    // getOrNull gives false when index is outside the queue, for example with an empty queue. Any
    // row whose videoId matches the current entry is marked, so duplicates all light up.
    val playingNow = current.getOrNull(index)?.videoId == song.videoId
    val liked = isLiked(song)
    val downloads by Downloads.entries.collectAsState()
    val entry = downloads[song.videoId]
    // Only a finished download shows the badge; a missing entry or any other state shows nothing.
    val kept = entry?.state == DownloadState.DONE
    val selected = picked.contains(song.videoId)
    val origin = remember { WindowSpot() }
    // These values are remembered outside pointerInput, so they survive the restart of that block
    // when its keys change.
    val lastPress = remember { mutableStateOf(0L) }
    // A nonzero offset, in pixels, both shifts the drawn row and raises its zIndex so it paints
    // over its neighbours while dragged.
    val dragYState = remember { mutableStateOf(0f) }
    val dragY by dragYState

    // The whole selection when this row is part of it, else just this song.
    fun menuSongs(): List<Song> =
        if (selected) songs.filter { it.videoId in picked } else listOf(song)

    Row(
        Modifier
            .zIndex(if (dragY != 0f) 1f else 0f)
            .graphicsLayer { translationY = dragY }
            .fillMaxWidth()
            .height(K.row)
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) K.divider else if (hovered) K.hover else Transparent)
            .hoverable(hover)
            .onGloballyPositioned { origin.coords = it }
            // Press selects or plays (double press), right press opens the menu,
            // a vertical drag moves the row by whole rows on release.
            .pointerInput(song.videoId, i, songs) {
                // Because pointerInput is keyed on videoId and i, this loop restarts when the row
                // is reused for another song or index, so play(i) and onMove(i, …) see current
                // values. handleSongRowPointer selects (Shift extends, Ctrl toggles), plays on a
                // double press, reorders own lists and drags the songs to a drop target.
                awaitPointerEventScope {
                    handleSongRowPointer({ song.videoId in pickedState.value }, selection, i, origin, own,
                        play, onMove, songs, song, pickedState, lastPress, dragYState)
                }
            }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading slot precedence: hover shows the play button, otherwise the playing bars,
        // otherwise the 1-based number when numbered is set.
        Box(Modifier.width(36.dp), contentAlignment = Alignment.CenterStart) {
            if (hovered) {
                Icon(
                    Icons.Rounded.PlayArrow,
                    "Play ${song.title}",
                    Modifier.size(20.dp).clickable { play(i) },
                    tint = K.ink,
                )
            } else if (playingNow) {
                PlayingBars(Modifier.size(16.dp))
            } else if (numbered) {
                Text((i + 1).toString(), color = K.ink2, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        Row(
            Modifier.weight(1.5f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cover(song.thumbnailUrl, 40.dp, RoundedCornerShape(4.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    song.title,
                    color = if (playingNow) K.coral else K.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (kept) {
                        Icon(
                            Icons.Rounded.DownloadForOffline,
                            "Downloaded",
                            Modifier.size(14.dp),
                            tint = DownloadedInk,
                        )
                    }
                    ArtistLinks(song, K.ink3, 13.sp)
                }
            }
        }
        if (plays) {
            // The trailing word is stripped case-insensitively, so "1.2M plays" becomes "1.2M". A
            // null count shows blank.
            Text(
                song.playCountText?.replace(Regex("\\s+(plays|views)\$", RegexOption.IGNORE_CASE), "") ?: "",
                Modifier.width(96.dp).padding(start = 12.dp),
                color = K.ink3,
                fontSize = 13.sp,
                maxLines = 1,
            )
        }
        // The title block has weight 1.5 against 1 for this column, giving it 60% of the shared
        // width. NONE adds no slot, so the title takes all of it.
        when (third) {
            ThirdColumn.ALBUM -> Box(Modifier.weight(1f).padding(start = 12.dp)) {
                AlbumLink(song, song.albumName ?: "", K.ink3, 13.sp)
            }
            ThirdColumn.ARTIST -> ArtistLinks(song, K.ink3, 13.sp, Modifier.weight(1f).padding(start = 12.dp))
            ThirdColumn.NONE -> {}
        }
        if (added != null) {
            // A zero or negative time keeps the fixed 120 dp width but shows no text, so columns
            // stay aligned with other rows.
            Text(
                if (added > 0L) addedText(added) else "",
                Modifier.width(120.dp).padding(start = 12.dp),
                color = K.ink3,
                fontSize = 13.sp,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(12.dp))
        Box(Modifier.width(36.dp)) {
            // A liked song always shows the filled heart, and an unliked one shows the outline
            // only on hover. Pressing it stores the opposite of the current state.
            if (liked || hovered) {
                Glyph(
                    if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    if (liked) "Remove from Liked songs" else "Save to Liked songs",
                    active = liked,
                    size = 18.dp,
                ) { LibraryStore.setLiked(song, !liked) }
            }
        }
        Text(song.durationText ?: "", Modifier.width(52.dp), color = K.ink3, fontSize = 13.sp)
        Box(Modifier.width(36.dp)) {
            // The hover button uses the same menuSongs rule as a secondary press.
            if (hovered) SongMenuButton(menuSongs(), own)
        }
    }
}
