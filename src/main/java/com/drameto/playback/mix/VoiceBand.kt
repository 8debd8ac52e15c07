/*
 * Filters samples one at a time by subtracting a 300 Hz two-pole smoothing from a 3400 Hz one, and
 * the filter state carries over between calls.
 */
package com.drameto.playback.mix

import kotlin.math.PI
import kotlin.math.exp

/**
 * Difference of two-pole lowpasses (300 Hz and 3400 Hz): keeps the vocal band of
 * the signal.
 */
class VoiceBand(rate: Int) {
    /**
     * The coefficient is 1 - e^(-2πf/rate), which comes to about 0.042 for 300 Hz at 44100 Hz.
     */
    private val aLow = (1.0 - exp(-2 * PI * 300.0 / rate)).toFloat()
    private val aHigh = (1.0 - exp(-2 * PI * 3400.0 / rate)).toFloat()
    private var l1 = 0f; private var l2 = 0f; private var h1 = 0f; private var h2 = 0f
    fun next(x: Float): Float {
        h1 += aHigh * (x - h1); h2 += aHigh * (h1 - h2)
        l1 += aLow * (x - l1); l2 += aLow * (l1 - l2)
        return h2 - l2
    }
}
