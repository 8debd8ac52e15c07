/*
 * Shares the find target through a public mutable flow that any caller may set or clear.
 */
package com.drameto.desktop.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The page and table sort the find shortcuts act on, or null when there is none.
 */
object TableFind {
    val current: MutableStateFlow<Pair<Page, TableSort>?> = MutableStateFlow(null)
}
