package com.drameto.desktop.ui

/** Default content type: no type for any item. */
object ReplayPageItemsNullSecond : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
