/*
 * Looks up a record's content type by list index through the given content-type function.
 */
package com.drameto.desktop.ui

import com.drameto.data.history.PlayRecord

class HistoryPageItemContentType(
    private val contentType: (PlayRecord) -> Any?,
    private val items: List<PlayRecord>,
) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
