/*
 * Maps keyboard shortcuts onto playback actions and draws a draggable divider that reports new
 * panel widths. The divider never holds the width itself: it reads it back through its width
 * parameter after each set call. Values sent while dragging are flagged provisional, and values
 * sent on release, cancel or double-tap are flagged final.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.drameto.desktop.Player
import com.drameto.desktop.play.RoomControls
import java.awt.Cursor

// Global playback shortcuts; returns true when the key was handled.
fun playerKey(e: KeyEvent): Boolean = when {
  // Space toggles playback whether or not Ctrl is held, because this branch checks no modifiers.
  e.key == Key.Spacebar -> { RoomControls.toggle(); true }
  // Volume moves in 0.1 steps clamped to 0..1. For example, 0.95 rises to 1.05 and is held at 1.0.
  e.isCtrlPressed && e.key == Key.DirectionUp -> { Player.setVolume((Player.volume.value + 0.1).coerceAtMost(1.0)); true }
  e.isCtrlPressed && e.key == Key.DirectionDown -> { Player.setVolume((Player.volume.value - 0.1).coerceAtLeast(0.0)); true }
  e.isCtrlPressed && e.key == Key.S -> { Player.toggleShuffle(); true }
  e.isCtrlPressed && e.key == Key.R -> { Player.cycleRepeat(); true }
  e.isCtrlPressed && e.key == Key.DirectionRight -> { RoomControls.next(); true }
  e.isCtrlPressed && e.key == Key.DirectionLeft -> { RoomControls.previous(); true }
  // Plain arrows must stay below the Ctrl+arrow branches because they don't check Ctrl; placed
  // earlier, they would swallow track skipping. They seek 5 seconds, and the backward seek is
  // floored at zero.
  e.key == Key.DirectionRight -> { RoomControls.seekTo(Player.positionMs() + 5000); true }
  e.key == Key.DirectionLeft -> { RoomControls.seekTo((Player.positionMs() - 5000).coerceAtLeast(0L)); true }
  else -> false
}

@Composable
fun ResizeGap(width: Float, grows: Float, reset: Float, set: (Float, Boolean) -> Unit) {
  val density = LocalDensity.current
  val hover = remember { MutableInteractionSource() }
  val hovered by hover.collectIsHoveredAsState()
  var dragging by remember { mutableStateOf(false) }

  // pointerInput(Unit) keeps its first gesture block for the whole composition, so drag start and
  // end read the current width through this state rather than the captured parameter.
  val latest = rememberUpdatedState(width)
  Box(
    Modifier
      .width(K.gap)
      .fillMaxHeight()
      .hoverable(hover)
      .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
      .pointerInput(Unit) {
        // Drag origin and accumulated pixel offset, both reset on every drag start.
        var start = 0f
        var moved = 0f
        // Each drag step reports start plus grows times the offset in dp, uncommitted. For
        // example, start 240, grows -1 and 30 px at density 1.5 gives set(220, false). End and
        // cancel both commit whatever width the caller last fed back.
        detectHorizontalDragGestures(
          onDragStart = { start = latest.value; moved = 0f; dragging = true },
          onDragEnd = { dragging = false; set(latest.value, true) },
          onDragCancel = { dragging = false; set(latest.value, true) },
          onHorizontalDrag = { change, dx ->
            change.consume()
            moved += dx
            with(density) { set(start + grows * moved.toDp().value, false) }
          },
        )
      }
      .pointerInput(Unit) { detectTapGestures(onDoubleTap = { set(reset, true) }) },
    contentAlignment = Alignment.Center,
  ) {
    // Only draws when hovered or dragging, not when idle.
    if (hovered || dragging) {
      Box(Modifier.width(2.dp).fillMaxHeight().padding(vertical = 8.dp).background(K.ink3, RoundedCornerShape(1.dp)))
    }
  }
}
