/*
 * Classifies frames as speech by RMS against a noise floor that adapts to quiet input. Two loud
 * frames in a row open the gate, and it stays open for a hangover period.
 */
package com.drameto.desktop.together

import kotlin.ranges.coerceIn

/** Energy-based speech gate with an adaptive noise floor. */
class SpeechGate(private val hangFrames: Int = 10) {
    private var floor = 200.0
    private var loudRun = 0
    private var hang = 0
    var open = false
        private set

    /** Feed one frame's RMS; true = speech (keep this frame). */
    fun next(rms: Double): Boolean {
        // With the starting floor of 200, the threshold is max(600, 350), which is 600.
        val loud = rms > maxOf(floor * 3.0, 350.0)
        // The floor falls quickly toward quieter input and rises slowly, and even more slowly
        // while the gate is open.
        floor = (if (rms < floor) floor * 0.8 + rms * 0.2
        else if (open) floor * 0.998 + rms * 0.002
        else floor * 0.98 + rms * 0.02).coerceIn(30.0, 6000.0)
        if (loud) {
            loudRun += 1
            if (loudRun >= 2) { open = true; hang = hangFrames }
        } else {
            loudRun = 0
            // With hangFrames 10, the gate still reports speech for 9 quiet frames and closes on
            // the 10th.
            if (open && --hang <= 0) open = false
        }
        return open
    }

    companion object {
        /** Root mean square of the samples; 0 for an empty frame. */
        fun rms(pcm: ShortArray): Double {
            if (pcm.isEmpty()) return 0.0
            var s = 0.0
            for (v in pcm) s += v.toDouble() * v
            return kotlin.math.sqrt(s / pcm.size)
        }
    }
}
