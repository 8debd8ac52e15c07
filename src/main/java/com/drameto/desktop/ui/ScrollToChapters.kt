/*
 * Works out an absolute scroll target from two recorded vertical positions, then animates the
 * ScrollState there, suspending the caller.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/**
 * Scrolls so that the Chapters column comes to the top of the page.
 * `animateScrollTo` expects an absolute scroll position, so the target is the
 * current scroll plus the column's offset from the panel:
 * `currentScroll + (chaptersY - panelY)`.
 */
internal suspend fun scrollToChapters(
    scroll: ScrollState,
    chaptersY: MutableState<Float>,
    panelY: MutableState<Float>,
) {
    // Example: scroll 300, chaptersY 520.7 and panelY 120 give 300 + 400 = 700, since toInt drops
    // the fraction toward zero.
    val y = scroll.value + (chaptersY.value - panelY.value).toInt()
    scroll.animateScrollTo(y)
}
