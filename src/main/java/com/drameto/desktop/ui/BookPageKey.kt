/*
 * Adapts an (index, chapter) key function into a key lookup by index over a chapter list.
 */
package com.drameto.desktop.ui

import com.drameto.data.audiobooks.Audiobooks

class BookPageKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Audiobooks.Chapter>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
