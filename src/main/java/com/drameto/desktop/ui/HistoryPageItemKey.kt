/*
 * Turns a per-record key function into a key lookup by list index.
 */
package com.drameto.desktop.ui

import com.drameto.data.history.PlayRecord

class HistoryPageItemKey(
    private val key: (PlayRecord) -> Any,
    private val items: List<PlayRecord>,
) : (Int) -> Any { override fun invoke(i: Int) = key(items[i]) }
