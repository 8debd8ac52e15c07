/*
 * Shares the centre page's identity and its track list with scroll state through two flows, so the
 * sibling now-playing column can read them; null means nothing is shown.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlin.Pair
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Hands the centre page's identity up to the now-playing column. A holder, like [PageWash]:
 * the centre page and the column are siblings.
 */
object PageHead {
    class Head(
        val page: Page,
        val title: String,
        val enabled: Boolean,
        val play: () -> Unit,
    )

    /**
     * The current page's header and play action, or null.
     */
    val now = MutableStateFlow<Head?>(null)

    /** The centre page's track list and the scroll state it is shown with. */
    val list = MutableStateFlow<Pair<Page, LazyListState>?>(null)

}
