/*
 * Provides small Compose helpers for the desktop UI: an icon button with animated hover and press
 * feedback, the delayed tooltip it uses, a liked-state lookup and a playing indicator that
 * recompose from library and player flows, a duration formatter and a cancellation-aware Result
 * wrapper. Glyph sends hover, press and click through one interaction source, so its scale and
 * tint follow the same pointer state.
 */
package com.drameto.desktop.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.desktop.Player

import java.util.concurrent.CancellationException

import kotlin.math.sin

// Small shared building blocks — Glyph (icon target), tooltips, playing bars, and time text.

val Transparent = Color.Transparent

@Composable
fun Glyph(
    icon: ImageVector, label: String, active: Boolean = false, accent: Boolean = false,
    size: Dp = 20.dp, box: Dp = 32.dp, enabled: Boolean = true, tint: Color? = null,
    dot: Boolean = false, onClick: () -> Unit,
) {
    // One remembered source feeds hoverable, clickable and both collectors, so scale and tint
    // track exactly the events that fire onClick.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    // Scale on the graphics layer, not Modifier.size, so hover and press never trigger a relayout.
    val scale by animateFloatAsState(
        when { !enabled -> 1f; pressed -> .94f; hovered -> 1.06f; else -> 1f }, label = "glyph",
    )
    // The label serves as both the tooltip text and the icon's content description.
    Tip(label) {
        Box(
            Modifier.size(box)
                .hoverable(source, enabled)
                .clickable(source, indication = null, enabled = enabled, role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon, label, Modifier.size(size).graphicsLayer { scaleX = scale; scaleY = scale },
                tint = when {
                    !enabled -> K.faint
                    tint != null -> tint
                    accent -> if (hovered) K.coralHover else K.coral
                    active || hovered -> K.ink
                    else -> K.ink2
                },
            )
            // The microscopic coral dot: "this one is ON".
            if (dot && accent) Box(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 1.dp)
                    .size(4.dp).background(K.coral, CircleShape),
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tip(text: String, content: @Composable () -> Unit) {
    // The tooltip appears after a 500 ms hover. It is anchored at the content's top centre and
    // lifted 6 dp so it sits above the content rather than over it.
    TooltipArea(
        tooltip = {
            Text(
                text, Modifier.shadow(8.dp, RoundedCornerShape(4.dp))
                    .background(K.raised2, RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                color = K.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        },
        delayMillis = 500,
        tooltipPlacement = TooltipPlacement.ComponentRect(
            Alignment.TopCenter, Alignment.TopCenter, DpOffset(0.dp, (-6).dp),
        ),
        content = content,
    )
}

/** Whether [song] is in the liked set, reactive to the library. */
@Composable
fun isLiked(song: Song?): Boolean {
    val ids by LibraryStore.liked.collectAsState()
    // Matches by videoId with a linear scan. A null song is never liked, but the flow is still
    // collected.
    return song != null && ids.any { it.videoId == song.videoId }
}

fun timeText(ms: Long): String {
    // Division truncates before clamping, so negative and sub-second values give 0. For example,
    // 3_725_000 ms is 3725 s and formats as 1:02:05, while 65_000 ms gives 1:05.
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3_600) "%d:%02d:%02d".format(s / 3_600, s / 60 % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Like `runCatching`, but rethrows [CancellationException] so coroutine cancellation is not
 * swallowed; everything else is a normal Result.
 */
suspend fun <T> attempt(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (c: CancellationException) {
    throw c
} catch (t: Throwable) {
    // Catching Throwable means Errors become failures as well as exceptions.
    Result.failure(t)
}

@Composable
fun PlayingBars(modifier: Modifier = Modifier) {
    val playing by Player.playing.collectAsState()
    // The phase sweeps linearly from 0 to 2π every 1.1 s and restarts, which is one full sine
    // period per cycle.
    val phase by rememberInfiniteTransition(label = "bars")
        .animateFloat(0f, 6.2831855f, infiniteRepeatable(tween(1_100, easing = LinearEasing)), label = "phase")
    val ink = K.coral
    Canvas(modifier.semantics { contentDescription = "Playing" }) {
        val n = 4
        val gap = size.width * .12f
        // Four bars share the width with three gaps of 12% each. At 20 px wide, each gap is 2.4
        // and each bar 3.2.
        val w = (size.width - gap * (n - 1)) / n
        for (i in 0 until n) {
            // Each bar has its own frequency multiplier and offset, so the bars move out of step.
            // The sine, mapped to 0..1, gives heights from 30% to 100%, with a fixed 25% when
            // paused.
            val f = if (playing) .3f + .7f * ((sin(phase * (1f + i * .37f) + i * 1.7f) + 1f) / 2f) else .25f
            val h = size.height * f
            // The top sits at height minus h, so bars grow upward from the bottom edge.
            drawRect(ink, Offset(i * (w + gap), size.height - h), Size(w, h))
        }
    }
}
