/*
 * Turns a per-entry key function into a key lookup by list index.
 */
package com.drameto.desktop.ui

import com.drameto.data.history.TopEntry

class ReplayPageItemKeySecond(
    private val key: (TopEntry) -> Any,
    private val items: List<TopEntry>,
) : (Int) -> Any { override fun invoke(i: Int) = key(items[i]) }
