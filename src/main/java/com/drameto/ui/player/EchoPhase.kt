/*
 * Produces a looping 0..1 phase for animations. Each frame adds the elapsed time divided by
 * periodMillis and wraps the result with modulo 1. The effect restarts whenever running or
 * periodMillis changes, and when stopped the phase keeps its last value.
 */
package com.drameto.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * Drives a 0..1 phase while [running] is true, advancing one full cycle per [periodMillis].
 */
@Composable
fun rememberEchoPhase(running: Boolean, periodMillis: Int): State<Float> {
    val phase = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(running, periodMillis) {
        if (!running) return@LaunchedEffect
        // last stays 0 until the first frame, so that frame only records a timestamp. After that,
        // with a 1000 ms period, a 16 ms frame adds 0.016.
        var last = 0L
        while (currentCoroutineContext().isActive) {
            withFrameNanos { now ->
                if (last != 0L) {
                    // Cap the step at 50 ms so a long pause doesn't cause one huge jump.
                    val delta = ((now - last) / 1_000_000f).coerceIn(0f, 50f)
                    phase.floatValue = (phase.floatValue + delta / periodMillis) % 1f
                }
                last = now
            }
        }
    }
    return phase
}
