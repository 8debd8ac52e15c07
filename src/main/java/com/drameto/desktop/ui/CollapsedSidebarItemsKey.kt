/*
 * Turns an item-level key function into one that takes an index into items.
 */
package com.drameto.desktop.ui

private class CollapsedSidebarItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
