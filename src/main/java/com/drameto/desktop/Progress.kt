/*
 * Turns position and duration into a clamped fraction from 0 to 1.
 */
package com.drameto.desktop

class Progress(val positionMs: Long, val durationMs: Long) {
    fun fraction(): Float =
        if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
