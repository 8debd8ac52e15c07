/*
 * Sets the lyrics size choices, each a label with a scale factor.
 */
package com.drameto.desktop.ui.settings

import kotlin.math.abs

/** Display size for lyrics. */
enum class LyricsSize(val label: String, val scale: Float) {
    MEDIUM("Medium", 1f),
    LARGE("Large", 1.25f),
    EXTRA_LARGE("Extra large", 1.5f);

    /**
     * of maps a stored scale to the nearest entry, so 1.4 gives EXTRA_LARGE; on a tie such as
     * 1.125, minBy keeps the earlier MEDIUM.
     */
    companion object {
        /** The entry whose scale is closest to [scale]. */
        fun of(scale: Float): LyricsSize =
            entries.minBy { abs(it.scale - scale) }
    }
}
