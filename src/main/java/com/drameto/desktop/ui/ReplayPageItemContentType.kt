/*
 * Looks up a top entry's content type by list index through the given content-type function.
 */
package com.drameto.desktop.ui

import com.drameto.data.history.TopEntry

class ReplayPageItemContentType(
    private val contentType: (TopEntry) -> Any?,
    private val items: List<TopEntry>,
) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
