/*
 * Saves a lazy list's scroll position for a page when the list is disposed, by passing one packed
 * Int to the nav object.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlin.ranges.coerceAtMost

// stores the page's scroll ([nav.saveScroll]) when its list leaves composition. The list's
// position is packed into one Int (first visible index * 100000 + offset capped at 99999).
// A list whose scroll was not restored yet saves [saved] instead.
class SaveScrollOnDispose(
    private val nav: Nav,
    private val page: Page,
    private val saved: Int,
    private val state: LazyListState,
    private val restored: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // For example, index 3 with offset 250 gives 300250, while offset 120000 is capped and
        // gives 399999, so the offset never spills into the index digits.
        nav.saveScroll(
            page,
            if (!restored.value) saved
            else state.firstVisibleItemIndex * 100000 +
                state.firstVisibleItemScrollOffset.coerceAtMost(99999),
        )
    }
}
