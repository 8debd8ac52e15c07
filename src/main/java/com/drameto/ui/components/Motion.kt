/*
 * Supplies two motion modifiers built on Compose state. pressable ties a shared interaction source
 * to a spring-animated scale, so press feedback and clicks come from one source.
 * rememberArtworkMotion keeps a frame clock in seconds and a 0..1 fade amount, and livingArt reads
 * both inside a graphics layer to drift and zoom content.
 */
package com.drameto.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Makes the element clickable and springs it down to [pressedScale] while it is pressed.
 */
@Composable
fun Modifier.pressable(
    onClick: () -> Unit,
    pressedScale: Float = 0.95f,
): Modifier {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The low damping ratio lets the scale overshoot slightly before it settles.
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 600f),
        label = "press",
    )
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interactionSource = interaction, indication = FocusRing(RoundedCornerShape(14.dp)), onClick = onClick)
}

/**
 * Artwork clock: [ArtworkMotion.time] advances in seconds every frame while [playing]; [ArtworkMotion.amount]
 * animates between 0 and 1 as playback starts and stops.
 */
@Composable
fun rememberArtworkMotion(playing: Boolean): ArtworkMotion {
    val tNanos = remember { mutableFloatStateOf(0f) }
    val amount by animateFloatAsState(
        targetValue = if (playing) 1f else 0f,
        animationSpec = tween(1400),
        label = "livingArt",
    )
    LaunchedEffect(playing) {
        // Stopping ends the loop but keeps the accumulated time, so the drift resumes from the
        // same point while amount fades out over 1400 ms.
        if (!playing) return@LaunchedEffect
        // The first frame only sets the baseline, so the first delta is never measured from zero.
        var last = withFrameNanos { it }
        // The loop runs until playing changes, which cancels this effect.
        while (true) withFrameNanos { now ->
            tNanos.floatValue += (now - last) / 1_000_000_000f
            last = now
        }
    }
    // The lambdas read the states each time they are called, so the one remembered instance stays
    // current.
    return remember { ArtworkMotion({ tNanos.floatValue }, { amount }) }
}

/**
 * "Living artwork": a slow drifting zoom and pan of the element, driven by an [ArtworkMotion]. Pass [shared] so several
 * surfaces move in step; [strength] scales the effect and is clamped to 0..1.
 */
@Composable
fun Modifier.livingArt(
    playing: Boolean,
    enabled: Boolean,
    shared: ArtworkMotion? = null,
    strength: () -> Float = { 1f },
): Modifier {
    if (!enabled) return this
    val art = shared ?: rememberArtworkMotion(playing)
    // Reading the clock inside the layer block redraws the layer each frame without recomposing.
    return graphicsLayer {
        val t = art.time()
        val a = art.amount() * strength().coerceIn(0f, 1f)
        // With a=1, zoom ranges from 0.04 to 0.11; with a=0 it is 0, giving scale 1.
        val zoom = (0.075f + 0.035f * sin(t * 0.21f)) * a
        scaleX = 1f + zoom; scaleY = 1f + zoom
        // Pan reaches at most 0.42·zoom of the size, less than the 0.5·zoom margin that centred
        // scaling adds on each side, so edges stay covered.
        val r = zoom * 0.42f
        translationX = size.width * r * (0.7f * sin(t * 0.13f) + 0.3f * sin(t * 0.31f + 1.3f))
        translationY = size.height * r * (0.7f * cos(t * 0.11f) + 0.3f * sin(t * 0.27f + 0.4f))
    }
}
