/*
 * Gives the stem and rings as numbers matching the path data, so they can be drawn separately.
 */
package com.drameto.ui.components

object MarkParts {
    // Stem of the mark, in viewport units.
    const val STEM_X = 41.25f
    /**
     * Match the stem's straight sides; its rounded caps reach 4.5 past them.
     */
    const val STEM_TOP = 31f
    const val STEM_BOTTOM = 77f
    const val STEM_WIDTH = 9f // 36.75 to 45.75

    // Rings of the mark, in viewport units.
    val RINGS = listOf(13f to 48f, 25f to 51f)
    const val RING_CX = 42.75f
    const val RING_CY = 54f
    const val RING_WIDTH = 7f
}
