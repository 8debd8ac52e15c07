/*
 * Maps an index to the content type of items[index].
 */
package com.drameto.desktop.ui

private class CollapsedSidebarItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
