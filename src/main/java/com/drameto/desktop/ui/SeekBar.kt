/*
 * A thin seek rail: the played part in ink (coral while hovered or dragged), a knob under the
 * pointer, and a press-drag-release gesture (trackSeekDrag) that reports the chosen position in
 * the same units as the values passed in.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Shows [posMs] of [totalMs]; a drag or click seeks through [onSeek] on release. While dragging
 * the rail shows the dragged spot, not [posMs]. With no length (0) it draws empty and ignores
 * presses. While hovered, [preview] draws above the hovered point (given as a 0..1 fraction).
 */
@Composable
fun SeekBar(
    posMs: Long, totalMs: Long, modifier: Modifier = Modifier,
    preview: (@Composable (Float) -> Unit)? = null, onSeek: (Long) -> Unit,
) {
    val width = remember { mutableFloatStateOf(1f) }
    val dragging = remember { mutableStateOf<Float?>(null) }
    val hovering = remember { mutableStateOf<Float?>(null) }
    val length = rememberUpdatedState(totalMs)
    val seekNow = rememberUpdatedState(onSeek)
    Box(
        modifier.height(16.dp)
            .onSizeChanged { width.floatValue = it.width.toFloat().coerceAtLeast(1f) }
            .handCursor(totalMs > 0)
            .pointerInput(Unit) { awaitPointerEventScope { trackSeekHover(width, hovering) } }
            .pointerInput(Unit) { awaitPointerEventScope { while (true) trackSeekDrag(length, width, dragging, seekNow) } },
        contentAlignment = Alignment.Center,
    ) {
        val played = dragging.value
            ?: if (totalMs > 0) (posMs.toFloat() / totalMs).coerceIn(0f, 1f) else 0f
        val active = dragging.value != null || hovering.value != null
        val rail = K.track
        val fill = if (active) K.coral else K.ink
        val knob = K.ink
        Canvas(Modifier.fillMaxWidth().height(12.dp)) {
            val h = 4.dp.toPx()
            val top = (size.height - h) / 2
            val r = CornerRadius(h / 2)
            drawRoundRect(rail, Offset(0f, top), Size(size.width, h), r)
            drawRoundRect(fill, Offset(0f, top), Size(size.width * played, h), r)
            if (active) drawCircle(knob, 6.dp.toPx(), Offset(size.width * played, size.height / 2))
        }
        val at = hovering.value
        if (preview != null && at != null && totalMs > 0 && dragging.value == null) {
            Popup(popupPositionProvider = AboveRail(at)) { preview(at) }
        }
    }
}

/** Centres a preview over the hovered point [at] (0..1) of the rail, just above it. */
private class AboveRail(private val at: Float) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize,
    ): IntOffset = IntOffset(
        (anchorBounds.left + anchorBounds.width * at - popupContentSize.width / 2).toInt()
            .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
        (anchorBounds.top - popupContentSize.height - 6).coerceAtLeast(0),
    )
}
