/*
 * Turns full-band, low-band and optional mid-band power envelopes into per-frame dB levels and
 * novelty curves on one hop grid, so timeOf and indexOf map between index and time. The onset
 * curve adds the rectified log-energy rise to 1.5 times the bass rise, then subtracts a sliding
 * local mean. The bass curve keeps the rectified low-band rise without that subtraction.
 */
package com.drameto.playback.mix

import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * The shared feature layer: everything lives on a single hop grid so "index i" means the same
 * moment across all of it.
 *
 * `onset` is the spectral-flux novelty — high where energy is *rising*, with the local mean
 * subtracted so steady content doesn't read as a cue point.
 */
class Features(
    val startMs: Long,         // time of frame 0
    val hopMs: Double,
    val powerDb: FloatArray,   // loudness-ish energy envelope, dB-ish
    val onset: FloatArray,     // spectral-flux novelty (thresholded)
    val bass: FloatArray = onset, // low-band novelty: where the BASS comes in
    val midDb: FloatArray? = null, // mid-band energy in dB
) {
    val size get() = powerDb.size
    val endMs get() = timeOf(size.toDouble())

    fun timeOf(index: Double): Long = startMs + (index * hopMs).roundToLong()
    fun timeOf(index: Int): Long = timeOf(index.toDouble())
    /**
     * Rounds to the nearest frame and clamps it into the arrays; an empty grid still yields 0.
     */
    fun indexOf(ms: Long): Int = ((ms - startMs) / hopMs).roundToInt().coerceIn(0, (size - 1).coerceAtLeast(0))

    companion object {
        /** @param energy/low the full-band and low-band power envelopes. */
        fun of(startMs: Long, hopMs: Double, energy: FloatArray, low: FloatArray, mid: FloatArray? = null): Features {
            val powerDb = FloatArray(energy.size) { db(energy[it]) }
            // DUAL novelty: total-band flux + low-band flux (just the BASS), with the bass
            // weighted up. Both go through log-compression, and a local-mean subtraction below
            // keeps only fast, step-like increases.
            val raw = FloatArray(energy.size); val low2 = FloatArray(energy.size)
            // Starts at 1, so frame 0 stays 0 in both curves; low must be at least as long as
            // energy.
            for (i in 1 until energy.size) {
                val all = c(energy[i]) - c(energy[i - 1])
                val bas = c(low[i]) - c(low[i - 1])
                low2[i] = max(0f, bas)
                raw[i] = max(0f, all) + 1.5f * max(0f, bas)
            }
            // Half-width in frames: with a 10 ms hop, w = 25, so each mean spans up to 51 frames.
            val w = (ONSET_MEAN_MS / hopMs).roundToInt().coerceAtLeast(1)
            val onset = FloatArray(raw.size)
            // Sliding-window mean via a prefix sum — O(n), not O(n·w).
            val pre = DoubleArray(raw.size + 1)
            for (i in raw.indices) pre[i + 1] = pre[i] + raw[i]
            for (i in raw.indices) {
                // Near the ends the window is cut short, and the mean divides by the number of
                // frames actually summed.
                val a = max(0, i - w); val b = min(raw.size, i + w + 1)
                val m = (pre[b] - pre[a]) / (b - a)
                onset[i] = max(0.0, raw[i] - m).toFloat()  // local mean
            }
            val midDb = mid?.let { FloatArray(it.size) { i -> db(it[i]) } }
            return Features(startMs, hopMs, powerDb, onset, low2, midDb)
        }
        private const val ONSET_MEAN_MS = 250.0
        // Log-compresses energy so that zero energy maps to 0, and silence adds no flux.
        private fun c(e: Float): Float = ln(1f + 1000f * e)
    }
}
