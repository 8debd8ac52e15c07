/*
 * Names video sizes by the usual quality rungs (360p, 720p, 1080p …) and picks the rung to play
 * from those a video offers, for the episode video player and its quality menu.
 */
package com.drameto.data.podcasts

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Video quality rungs. */
object VideoQuality {
    private val RUNGS = listOf(144, 240, 360, 480, 720, 1080, 1440, 2160, 4320)

    /** What "Automatic" plays at most. */
    private const val AUTO_MAX = 1080

    /**
     * The rung a picture of [width]×[height] is labelled with: its short side, or for pictures
     * wider than 16:9 the height a 16:9 picture of that width would have (1920×800 is 1080p),
     * snapped to the nearest rung. 0 when the size is unknown.
     */
    fun rung(width: Int, height: Int): Int {
        if (width <= 0 || height <= 0) return 0
        val short = min(width, height)
        val wide = max(width, height) * 9 / 16
        val p = max(short, wide)
        return RUNGS.minBy { abs(it - p) }
    }

    /**
     * The rung to play from [rungs]: the highest at or below [wanted] (0 = automatic, which caps
     * at 1080p), else the lowest there is; null when there are none.
     */
    fun pick(rungs: Set<Int>, wanted: Int): Int? {
        val cap = if (wanted <= 0) AUTO_MAX else wanted
        return rungs.filter { it <= cap }.maxOrNull() ?: rungs.minOrNull()
    }

    /** The rungs to offer in the menu, highest first. */
    fun choices(rungs: Set<Int>): List<Int> = rungs.filter { it > 0 }.sortedDescending()
}
