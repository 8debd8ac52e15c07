package com.drameto.desktop.ui

/** Default content type: no type for any item. */
object ReplayPageItemsNull : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
