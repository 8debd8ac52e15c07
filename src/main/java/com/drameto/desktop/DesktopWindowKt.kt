/*
 * Defines the ink, stroke width and sizes for caption buttons, plus a helper that draws
 * round-capped strokes at offsets from the centre of the current draw area, so a glyph keeps its
 * place whatever size the area has.
 */
package com.drameto.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Caption button sizes.
private val CAPTION_TARGET = 20.dp
private val DOT_RADIUS = 6.dp

private val STROKE = 1.dp

// Caption glyph ink: semi-transparent black.
private val GLYPH_INK = Color(0x99000000)

// Draws a round-capped line whose endpoints are pixel offsets from the center of the draw area.
private fun DrawScope.line(ink: Color, x0: Float, y0: Float, x1: Float, y1: Float) {
    // The dp width is converted with the scope's density on every draw, so the stroke stays one dp
    // wide at any display scale.
    val s = STROKE.toPx()
    val cx = center.x
    val cy = center.y
    drawLine(
        color = ink,
        start = Offset(cx + x0, cy + y0),
        end = Offset(cx + x1, cy + y1),
        strokeWidth = s,
        cap = StrokeCap.Round,
    )
}
