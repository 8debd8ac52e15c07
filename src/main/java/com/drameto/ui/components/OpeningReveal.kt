/*
 * Plays a fixed 2050 ms intro from one linear clock that holds elapsed milliseconds. Each stage
 * turns that clock into its own 0 to 1 progress through phase, using a start time and a duration.
 * The Canvas reads t.value while drawing, so it redraws on every animation frame. Reveal progress
 * goes to onDive on every frame, and onDone is called once the clock ends.
 */
package com.drameto.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.sin

val OPENING_FIELD = Color(0xFF15171D)
val OPENING_MARK  = Color(0xFFFF6B4A)

private const val DROP_MS = 450
/**
 * Indexed by ring position in the forEachIndexed below, so it needs one start time per ring.
 */
private val RING_AT = floatArrayOf(350f, 550f)
private const val RING_MS = 350
private const val BEAT_AT = 1000f
private const val BEAT_MS = 400
private const val REVEAL_AT = 1450f
private const val REVEAL_MS = 600
/**
 * Equals REVEAL_AT + REVEAL_MS (1450 + 600), so the reveal finishes exactly when the clock stops.
 */
private const val TOTAL_MS = 2050

// Draws the mark over a solid field: the bar falls in, two rings open, a short
// beat pulses the mark, then a hole grows out to reveal what lies behind it.
// Reports the reveal progress through onDive and calls onDone at the end.
@Composable
fun OpeningReveal(
    onDive: (Float) -> Unit,
    onDone: () -> Unit
) {
    val t = remember { Animatable(0f) }
    // The effect is keyed on Unit and starts only once, so these wrappers let it call the latest
    // callbacks passed in.
    val dive by rememberUpdatedState(onDive)
    val doneCb by rememberUpdatedState(onDone)

    LaunchedEffect(Unit) {
        t.animateTo(
            targetValue = TOTAL_MS.toFloat(),
            animationSpec = tween(TOTAL_MS, easing = LinearEasing)
        ) { dive(phase(value, REVEAL_AT, REVEAL_MS)) }
        // Sends a final 1 after the loop, so the caller sees a fully open value before onDone.
        dive(1f)
        doneCb()
    }

    Canvas(
        Modifier.fillMaxSize().graphicsLayer {
            compositingStrategy = CompositingStrategy.Offscreen
        }
    ) {
        val now = t.value
        drawRect(OPENING_FIELD)

        // the mark is laid out on a 108-unit grid; the beat briefly scales it up
        val mark = (240.dp.toPx() / 108f) *
            (1f + 0.08f * sin(PI.toFloat() * phase(now, BEAT_AT, BEAT_MS)))
        // Top-left of the 108-unit grid, chosen so grid point 54 sits at the canvas centre. At 480
        // px for 240 dp, mark is about 4.44 and c is centre minus 240 px.
        val c = Offset(center.x - 54f * mark, center.y - 54f * mark)
        translate(c.x, c.y) {
            scale(mark, mark, Offset.Zero) {
                // vertical bar, cap dropping from above with a settling overshoot
                val drop = phase(now, 0f, DROP_MS)
                // The bar starts 34 units above its rest place, since backOut(0) is 0. It reaches
                // full alpha at 60% of the drop, which is 270 ms.
                if (drop > 0f) drawLine(
                    OPENING_MARK,
                    start = Offset(41.25f, 31f - 34f * (1f - backOut(drop))),
                    end = Offset(41.25f, 77f - 34f * (1f - backOut(drop))),
                    strokeWidth = 9f,
                    cap = StrokeCap.Round,
                    alpha = (drop / 0.6f).coerceAtMost(1f)
                )
                // rings, each sweeping open at its own start time
                MarkParts.RINGS.forEachIndexed { i, (r, deg) ->
                    val p = easeOut(phase(now, RING_AT[i], RING_MS))
                    // Each arc grows out from 0 degrees to both sides at once and spans -deg to
                    // +deg when p is 1.
                    if (p > 0f) drawArc(
                        OPENING_MARK,
                        startAngle = -deg,
                        sweepAngle = 2f * deg * p,
                        useCenter = false,
                        topLeft = Offset(42.75f - r, 54f - r),
                        size = Size(r * 2f, r * 2f),
                        style = Stroke(7f, cap = StrokeCap.Round)
                    )
                }
            }
        }

        // reveal: a hole punched in the field grows out from the mark (clear cuts
        // the offscreen layer, so whatever is beneath shows through)
        val open = easeInOut(phase(now, REVEAL_AT, REVEAL_MS))
        if (open > 0f) {
            val hole = Offset(c.x + 41.25f * mark, c.y + 54f * mark)
            // The circle is centred on the hole, and hypot of the farthest edge distances reaches
            // the farthest corner. For a hole at (100, 300) on 400 by 800, that gives hypot(300,
            // 500) ≈ 583, so open = 1 clears the whole canvas.
            val farX = maxOf(hole.x, size.width - hole.x)
            val farY = maxOf(hole.y, size.height - hole.y)
            drawCircle(
                Color.Black,
                radius = hypot(farX.toDouble(), farY.toDouble()).toFloat() * open,
                center = hole,
                blendMode = BlendMode.Clear
            )
        }
    }
}

/**
 * Clamped elapsed fraction, for example t = 1200, start = 1000, dur = 400 gives 0.5. Before start
 * it stays 0, and after the end it stays 1.
 */
private fun phase(t: Float, start: Float, dur: Int): Float =
    ((t - start) / dur).coerceIn(0f, 1f)

private fun easeOut(x: Float): Float = 1f - (1f - x) * (1f - x) * (1f - x)

/**
 * Symmetric cubic curve that gives 0.5 at x = 0.5. It is slow at both ends.
 */
private fun easeInOut(x: Float): Float =
    if (x < 0.5f) 4f * x * x * x else 1f - (-2f * x + 2f).let { it * it * it } / 2f

/**
 * Gives 0 at x = 0 and 1 at x = 1 but goes above 1 in between, for example about 1.046 at x = 0.8.
 * That is what makes the bar overshoot and settle.
 */
private fun backOut(x: Float): Float {
    val c1 = 1.7f; val c3 = c1 + 1f
    return 1f + c3 * (x - 1f) * (x - 1f) * (x - 1f) + c1 * (x - 1f) * (x - 1f)
}
