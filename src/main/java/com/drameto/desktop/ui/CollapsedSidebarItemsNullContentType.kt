/*
 * A content-type function that returns null for every item.
 */
package com.drameto.desktop.ui

private object CollapsedSidebarItemsNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
