/*
 * Content-type lambda that ignores its item and always returns null.
 */
package com.drameto.desktop.ui

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
