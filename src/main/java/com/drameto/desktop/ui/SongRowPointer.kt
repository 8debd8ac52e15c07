/*
 * Runs the whole pointer loop for one song row, waiting for presses until the coroutine is
 * cancelled. A secondary press goes to SongMenus, and a primary press selects or plays and then
 * tracks a gesture. Movement is summed until it passes a slop, and that fixes the mode for the
 * rest of the gesture. Reorder mode shows progress through dragY and calls onMove on release,
 * while drag mode streams positions to DragSongs and drops on release. The caller holds lastPress
 * and dragY, so they outlive each call.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.unit.dp
import com.drameto.data.model.Song
import kotlin.math.abs

/**
 * Primary click selects (ctrl/shift extend), secondary opens the context menu
 * on it, and a second primary press within 400 ms plays the row. The
 * press-and-move gesture is one of:
 * - [onMove] given and the move is mostly vertical: reorder in place via
 *   [onMove];
 * - otherwise: drag the songs via [DragSongs].
 */
internal suspend fun AwaitPointerEventScope.handleSongRowPointer(
    selected: () -> Boolean,
    selection: Selection,
    i: Int,
    origin: WindowSpot,
    own: String?,
    play: (Int) -> Unit,
    onMove: ((from: Int, to: Int) -> Unit)?,
    songs: List<Song>,
    song: Song,
    picked: State<List<String>>,
    lastPress: MutableState<Long>,
    dragY: MutableState<Float>,
) {
    while (true) {
        val e = awaitPointerEvent()
        // Moves and releases between gestures are ignored, so only a press can start one.
        if (e.type != PointerEventType.Press) continue
        val at = e.changes.first().position
        when {
            e.buttons.isSecondaryPressed -> {
                // A secondary press on an unselected row first makes it the only selection,
                // without modifiers, before the menu opens.
                if (!selected()) selection.click(i, false, false)
                SongMenus.show(menuSongs(selected(), songs, song, picked), origin.of(at), own)
            }
            e.buttons.isPrimaryPressed -> {
                val now = System.currentTimeMillis()
                // lastPress is updated on every primary press, so a third press within 400 ms of
                // the second also plays instead of changing the selection.
                if (now - lastPress.value < 400) play(i)
                else selection.click(i, e.keyboardModifiers.isCtrlPressed,
                    e.keyboardModifiers.isShiftPressed)
                lastPress.value = now
                var dx = 0f
                var dy = 0f
                var mode = 0  // 0 undecided · 1 reorder · 2 drag
                val rowPx = K.row.toPx()
                val slop = 10.dp.toPx()
                // The gesture ends when the first pointer is released.
                while (true) {
                    val m = awaitPointerEvent()
                    val c = m.changes.first()
                    // If no mode was chosen, releasing ends the gesture with only the click's
                    // effect.
                    if (!c.pressed) {
                        when (mode) {
                            // Commit the reorder only past half a row.
                            1 -> {
                                // With rowPx 48, dy 70 gives rint(1.46) = 1, so the target is i+1
                                // and 70 > 24 commits; dy 20 gives rint(0.42) = 0, so nothing
                                // moves.
                                val to = (i + Math.rint((dy / rowPx).toDouble()).toInt())
                                    .coerceIn(0, songs.lastIndex)
                                // This is reset before committing, so the lifted row always falls
                                // back into place even when no move happens.
                                dragY.value = 0f
                                if (to != i && abs(dy) > rowPx / 2) onMove?.invoke(i, to)
                            }
                            2 -> DragSongs.drop()
                        }
                        break
                    }
                    // The per-event deltas are summed, giving the total travel since the press.
                    dx += c.position.x - c.previousPosition.x
                    dy += c.position.y - c.previousPosition.y
                    if (mode == 0 && (abs(dx) > slop || abs(dy) > slop)) {
                        // The mode is chosen once; if onMove is null, any movement past the slop
                        // becomes a drag.
                        mode = if (onMove != null && abs(dy) > abs(dx)) 1 else 2
                        if (mode == 2)
                            DragSongs.start(menuSongs(selected(), songs, song, picked),
                                origin.of(c.position))
                    }
                    when (mode) {
                        // Lift the row only once it has moved a third of a row.
                        1 -> if (abs(dy) > rowPx / 3) dragY.value = dy
                        // The change is consumed in drag mode so other pointer handlers can see it
                        // was used.
                        2 -> { DragSongs.move(origin.of(c.position)); c.consume() }
                    }
                }
            }
        }
    }
}
