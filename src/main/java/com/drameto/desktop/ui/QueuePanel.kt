/*
 * Renders the play queue side panel from PlayQueue state and lets the user play, remove, drag out
 * or reorder entries. QueuePanel collects the entries, the current index, the context and the
 * autoplay flag. It splits the upcoming entries into three sections with PlayQueue.upNext and lays
 * them all out in one LazyColumn. Each QueueRow reports its window position so a press can be
 * followed and handed to DragSongs. A grip holds the row's vertical offset in local state until
 * release, then turns it into a single PlayQueue.move call. The panel registers itself with
 * DragSongs as the "queue" target and is tinted while a drag hovers over it.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitFirstDown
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
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.Cover
import com.drameto.desktop.Player
import com.drameto.desktop.play.DesktopAutoplay
import com.drameto.desktop.play.PlayQueue
import com.drameto.desktop.play.QueueEntry
import kotlin.math.roundToInt

/** The Queue side panel: what's playing, what's coming up, and the autoplay switch. */
@Composable
fun QueuePanel() {
    val entries by PlayQueue.entries.collectAsState()
    val index by PlayQueue.index.collectAsState()
    val context by PlayQueue.context.collectAsState()
    val autoplayOn by DesktopAutoplay.on.collectAsState()
    // Recomputed only when the entries or the index change.
    val (custom, context2, autoplay) = remember(entries, index) { PlayQueue.upNext() }
    // getOrNull turns an index outside the entries, such as one on an empty queue, into null, and
    // the Now playing section is then skipped.
    val current = entries.getOrNull(index)
    // Highlighted while a drag hovers over the queue.
    val dragOver by DragSongs.over.collectAsState()
    // This string must match the id passed to DragSongs.target just below, or the panel never
    // highlights.
    val queueHovered = dragOver == "queue"
    // Closing the panel takes its drop rectangle away.
    DisposableEffect(Unit) { onDispose { DragSongs.forget("queue") } }
    Column(
        modifier =
            Modifier.fillMaxSize()
                .onGloballyPositioned { DragSongs.target("queue", it.boundsInRoot()) }
                .then(
                    if (queueHovered) {
                        Modifier.background(K.coral.copy(alpha = 0.12f))
                    } else Modifier
                )
    ) {
        PanelHeader("Queue")
        LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
            if (current != null) {
                item { Caption("Now playing") }
                // The playing row gets an empty section, so it never offers a grip.
                item(key = current.uid) { QueueRow(current, true, emptyList()) }
            }
            if (custom.isNotEmpty()) {
                item { Caption("In your queue") }
                // Each row receives the list of its own section, so a grip drag can only reorder
                // within that section.
                items(custom, key = {it.uid}) { QueueRow(it, false, custom) }
            }
            if (context2.isNotEmpty()) {
                item {
                    // Names the context when one is set, otherwise falls back to a generic
                    // caption.
                    Caption(context?.let { "Next from: ${it.name}" } ?: "Next up")
                }
                items(context2, key = {it.uid}) { QueueRow(it, false, context2) }
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight pushes the switch to the row's right edge.
                    Caption("Autoplay · picked by Klang", modifier = Modifier.weight(1f))
                    Switch(
                        checked = autoplayOn,
                        onCheckedChange = { DesktopAutoplay.setOn(it) },
                        modifier = Modifier.handCursor(),
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = K.ink,
                            checkedTrackColor = K.coral
                        )
                    )
                }
            }
            // Autoplay rows follow the switch row directly, with no caption of their own.
            items(autoplay, key = {it.uid}) { QueueRow(it, false, autoplay) }
        }
    }
}

// A section header in the queue list.
@Composable
internal fun Caption(text: String, modifier: Modifier = Modifier) = Text(
    text,
    modifier.padding(start = 8.dp, top = 16.dp, bottom = 8.dp),
    color = K.ink,
    fontWeight = FontWeight.Bold
)

// One queue row: cover, title and artists, a remove button on hover and a grip for reordering.
@Composable
internal fun QueueRow(entry: QueueEntry, playing: Boolean, section: List<QueueEntry>) {
    // Shared by hoverable and collectIsHoveredAsState, so hover both tints the row and reveals the
    // remove button.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Keyed on the uid, so a slot reused for another entry starts with no offset.
    var drag by remember(entry.uid) { mutableFloatStateOf(0f) }
    // The row height in pixels converts a grip drag distance into a number of slots.
    val rowPx = with(LocalDensity.current) { K.row.toPx() }
    // Holds the latest layout coordinates, written in onGloballyPositioned and read by the pointer
    // handler to map presses into window space.
    val origin = remember { WindowSpot() }
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = K.row)
            // Shifted by the grip drag while reordering.
            .offset { IntOffset(0, drag.roundToInt()) }
            .clip(RoundedCornerShape(6.dp))
            .background(if (hovered || drag != 0f) K.hover else Transparent)
            .hoverable(interactionSource)
            .onGloballyPositioned { origin.coords = it }
            .pointerInput(entry.uid) {
                // Follows a press on the row in window coordinates and hands its song to DragSongs.
                awaitPointerEventScope {
                    while (true) {
                        // Passing requireUnconsumed = false lets presses already claimed by other
                        // handlers on the row, such as the click, still start tracking.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Until the row has been positioned there are no coordinates, so the press
                        // is skipped and the loop waits for the next one.
                        val spot = origin.coords?.localToWindow(down.position) ?: continue
                        do {
                            // Only the pointer that pressed is followed; if it drops out of an
                            // event, tracking of this press ends.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                                ?: break
                            // The reported point is the press point plus the movement since then.
                            // For example, a press at window (100, 200) with the pointer now moved
                            // by (15, -5) gives (115, 195). The first unclaimed move beyond the
                            // touch slop picks the song up; a plain click never does.
                            val at = spot + (change.position - down.position)
                            if (DragSongs.carrying.value != null) DragSongs.move(at)
                            else if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop && !change.isConsumed) DragSongs.start(listOf(entry.song), at)
                        } while (change.pressed)
                        // Letting go drops the song on whatever target is under the pointer.
                        if (DragSongs.carrying.value != null) DragSongs.drop()
                    }
                }
            }
            .handCursor(enabled = !playing)
            .combinedClickable(onClick = { if (!playing) Player.playEntry(entry.uid) })
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Cover(entry.song.thumbnailUrl, size = 40.dp, shape = RoundedCornerShape(4.dp))
        Column(Modifier.weight(1f)) {
            Text(
                entry.song.title,
                color = if (playing) K.coral else K.ink,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Artists are shown smaller and in a lighter ink, under the title.
            ArtistLinks(entry.song, color = K.ink3, fontSize = 12.sp)
        }

        // Every row but the playing one shows a remove button on hover.
        if (!playing && hovered) {
            Glyph(Icons.Rounded.Close, label = "Remove from queue", size = 18.dp) {
                // Removal is by uid, so it removes only this entry even when the same song appears
                // more than once.
                PlayQueue.remove(entry.uid)
            }
        }

        // Sections of more than one row can be reordered by the grip.
        if (!playing && section.size > 1) {
            Icon(
                imageVector = Icons.Rounded.DragIndicator,
                contentDescription = "Drag to reorder",
                tint = K.faint,
                modifier =
                    Modifier.size(20.dp).pointerInput(entry.uid, section) {
                        // Keying on the section restarts the detector when the list changes, so
                        // onDragEnd never works on a stale section.
                        detectDragGestures(
                            onDrag = { change, amount ->
                                change.consume()
                                drag += amount.y
                            },
                            // Less than half a row rounds to zero: nothing moves.
                            onDragEnd = {
                                val from = section.indexOfFirst { it.uid == entry.uid }
                                val to =
                                    (from + (drag / rowPx).roundToInt())
                                        .coerceIn(0, section.lastIndex)
                                if (to != from) {
                                    // move is given a uid from the whole queue, so the anchor is
                                    // looked up there rather than in the section.
                                    val all = PlayQueue.entries.value
                                    // Drop before the row landing on this slot, leaving the rest put.
                                    val before =
                                        if (to > from) all.getOrNull(all.indexOfFirst {
                                                it.uid == section[to].uid
                                            } + 1)
                                                ?.uid
                                        else section[to].uid
                                    // The anchor is null only when a downward move targets the
                                    // very last entry of the queue.
                                    PlayQueue.move(entry.uid, before)
                                }
                                drag = 0f
                            },
                            onDragCancel = { drag = 0f }
                        )
                    }
            )
        }
    }
}
