/*
 * Shows a remote device's playback queue as a scrolling list in which each entry can be jumped to,
 * removed or dragged to a new place. remoteQueueParts turns the device's up-next snapshot into
 * three tier-filtered lists of rows that carry absolute queue indexes. RemoteQueueList splits the
 * snapshot once per snapshot and lays out captioned sections under the now-playing song.
 * RemoteQueueRow draws each entry and sends jump, remove and move commands through
 * KlangConnect.control, using the row's absolute index and videoId. Drag distance is turned into a
 * target inside the row's own section only, so a move never crosses tiers.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.connect.KlangConnect
import com.drameto.data.library.SongRef
import com.drameto.data.model.QueueTier
import com.drameto.desktop.Cover
import kotlin.math.roundToInt

/**
 * Splits the device's up-next list into user-added, context and autoplay rows.
 * Rows without a reported tier count as context.
 */
fun remoteQueueParts(device: ConnectDevice): Triple<List<RemoteRow>, List<RemoteRow>, List<RemoteRow>> {
    // A missing snapshot gives three empty lists, so callers need no null check of their own.
    val upNext = device.upNext ?: return Triple(emptyList(), emptyList(), emptyList())
    // Each row keeps its absolute position upNext.first + i, so with first = 5 the third song gets
    // index 7. A null or too-short tiers list falls back to CONTEXT for the rows it does not
    // cover.
    val rows = upNext.songs.mapIndexed { i, s ->
        RemoteRow(
            upNext.first + i,
            s,
            upNext.tiers?.getOrNull(i) ?: QueueTier.CONTEXT,
        )
    }
    // Filtering keeps queue order inside each tier, and the drag code relies on that order when it
    // maps a shifted position back to a queue index.
    return Triple(
        rows.filter { it.tier == QueueTier.USER },
        rows.filter { it.tier == QueueTier.CONTEXT },
        rows.filter { it.tier == QueueTier.AUTOPLAY },
    )
}

@Composable
fun RemoteQueuePanel(device: ConnectDevice) {
    Column(Modifier.fillMaxSize()) {
        PanelHeader("Queue")

        RemoteQueueList(
            device,
            Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
        )
    }
}

@Composable
fun RemoteQueueList(device: ConnectDevice, modifier: Modifier = Modifier) {
    val upNext = device.upNext
    // The split is keyed on the snapshot, so it is redone only when a different up-next value
    // arrives, not when other device fields such as the playback state change.
    val (added, from, auto) = remember(upNext) { remoteQueueParts(device) }
    val song = device.state?.song

    LazyColumn(modifier) {
        item { Caption("Playing on " + device.name) }
        if (song != null) {
            // The now-playing entry passes a null row, so it gets no jump, remove or drag action
            // and its title is drawn in coral.
            item("now") { RemoteQueueRow(device, row = null, song, section = emptyList()) }
        }

        // A null snapshot means the device reported no queue, so only this notice appears in place
        // of the sections.
        if (device.upNext == null) {
            item {
                Text(
                    "Update Klang on ${device.name} to see its queue here.",
                    Modifier.padding(8.dp),
                    color = K.ink2,
                    fontSize = 13.sp,
                )
            }
        }

        if (added.isNotEmpty()) {
            item { Caption(Strings.addedFrom) }
            // Each key joins a per-section prefix, the absolute index and the videoId, so a song
            // queued twice, or in two tiers, still gets a distinct key.
            items(added, key = { "a" + it.index + ":" + it.song.videoId }) {
                RemoteQueueRow(device, it, it.song, added)
            }
        }
        if (from.isNotEmpty()) {
            item { Caption(Strings.queueSourceHeader) }
            items(from, key = { "f" + it.index + ":" + it.song.videoId }) {
                RemoteQueueRow(device, it, it.song, from)
            }
        }
        if (auto.isNotEmpty()) {
            item { Caption(Strings.autoplayFrom) }
            items(auto, key = { "u" + it.index + ":" + it.song.videoId }) {
                RemoteQueueRow(device, it, it.song, auto)
            }
        }
    }
}

@Composable
private fun Caption(text: String) =
    Text(
        text,
        Modifier.padding(start = 8.dp, top = 16.dp, bottom = 8.dp),
        color = K.ink,
        fontWeight = FontWeight.Bold,
    )

@Composable
private fun RemoteQueueRow(device: ConnectDevice, row: RemoteRow?, song: SongRef, section: List<RemoteRow>) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Vertical drag offset in pixels, reset whenever the row shows another entry.
    val rowDrag = remember(row?.index, song.videoId) { mutableFloatStateOf(0f) }
    // The row height in pixels is the unit for turning drag distance into a number of slots.
    val rowPx = with(LocalDensity.current) { K.row.toPx() }
    // Reordering needs at least one other row in the same section to move past.
    val reorders = row != null && section.size > 1
    val current = row == null

    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = K.row)
            .offset { IntOffset(0, rowDrag.floatValue.roundToInt()) }
            .clip(RoundedCornerShape(6.dp))
            .background(if (hovered || rowDrag.floatValue != 0f) K.hover else transparent)
            .hoverable(source)
            .handCursor(!current)
            .clickableNoRipple { if (row != null) KlangConnect.control(device.id, "jump", index = row.index, songId = row.song.videoId) }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Cover(remoteArt(song.thumbnailUrl), 40.dp, RoundedCornerShape(4.dp))
        Column(Modifier.weight(1f)) {
            Text(
                song.title,
                color = if (current) K.coral else K.ink,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                song.artist,
                color = K.ink3,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The remove button appears only while a queued row is hovered.
        if (row != null && hovered) {
            Glyph(
                Icons.Rounded.Close,
                "Remove from queue",
                size = 18.dp,
            ) { KlangConnect.control(device.id, "remove", index = row.index, songId = row.song.videoId) }
        }

        if (reorders && row != null) {
            Icon(
                Icons.Rounded.DragIndicator,
                "Drag to reorder",
                Modifier
                    .size(20.dp)
                    .pointerInput(row.index, section) {
                        // Drag detection is attached to the handle icon only, so dragging
                        // elsewhere on the row does not reorder it.
                        detectDragGestures(
                            onDragEnd = {
                                val from = section.indexOfFirst { it.index == row.index }
                                val to = (from + (rowDrag.floatValue / rowPx).roundToInt()).coerceIn(0, section.lastIndex)
                                if (to != from) {
                                    // The target sent is the absolute queue index of the entry now
                                    // in that slot, not its position within the section.
                                    KlangConnect.control(device.id, "move", index = row.index, toIndex = section[to].index, songId = row.song.videoId)
                                }
                                rowDrag.floatValue = 0f
                            },
                            onDragCancel = {
                                rowDrag.floatValue = 0f
                            },
                        ) { change, amount ->
                            change.consume()
                            // Movement accumulates only on the vertical axis. Consuming the change
                            // keeps the drag from reaching other handlers.
                            rowDrag.floatValue += amount.y
                        }
                    },
                tint = K.faint,
            )
        }
    }
}
