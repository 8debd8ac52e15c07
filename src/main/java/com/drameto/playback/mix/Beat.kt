/*
 * Snaps times onto a beat grid or onto group boundaries every few beats; the group snaps measure
 * from downbeatMs and fall back to the beat snaps when it is null.
 */
package com.drameto.playback.mix

import kotlin.math.ceil
import kotlin.math.roundToLong

/**
 * A track's detected grid: beats are `periodMs` apart, aligned to [anchorMs]. When
 * [downbeatMs] is known, it anchors groups of beats for the group snaps; otherwise those
 * fall back to the plain beat grid.
 */
data class Beat(val periodMs: Double, val anchorMs: Double, val confidence: Float, val downbeatMs: Double? = null, val groupBeats: Int = 1) {
    /**
     * A 500 ms period gives 60000 / 500 = 120 bpm.
     */
    val bpm: Double get() = 60000.0 / periodMs

    /** Whether the grid's confidence reaches [SURE]. */
    val sure: Boolean get() = confidence >= SURE

    /** The group-mix snap: nearest GROUP boundary (every [beats] beats), not just nearest beat. */
    fun groupNearest(ms: Long, beats: Int = groupBeats): Long {
        val d = downbeatMs ?: return nearest(ms)
        val g = periodMs * beats
        // Rounds to a whole number of groups from the downbeat: with d = 0, period 500 and beats
        // 4, 2900 lands on 2000 and 3100 on 4000.
        return (d + Math.round((ms - d) / g) * g).roundToLong()
    }

    /** The group-mix snap-at-or-after: next GROUP boundary (every [beats] beats). */
    fun groupAtOrAfter(ms: Long, beats: Int = groupBeats): Long {
        val d = downbeatMs ?: return atOrAfter(ms)
        val g = periodMs * beats
        // The 1e-6 keeps a time that is already on a boundary, but off by float error, from
        // jumping to the next boundary.
        return (d + ceil((ms - d) / g - 1e-6) * g).roundToLong()
    }

    /** [ms] snapped to the nearest BEAT. */
    fun nearest(ms: Long): Long =
        (anchorMs + Math.round((ms - anchorMs) / periodMs) * periodMs).roundToLong()

    /** The next BEAT at/after [ms]. */
    fun atOrAfter(ms: Long): Long =
        (anchorMs + ceil((ms - anchorMs) / periodMs - 1e-6) * periodMs).roundToLong()

    companion object { const val SURE = 1.8f }
}
