/*
 * Pairs an artist's newest shelf item with an optional kind and year.
 */
package com.drameto.desktop.ui

import com.drameto.data.model.ShelfItem

/** The newest release of an artist, with its kind and year. */
data class LatestRelease(val item: ShelfItem, val kind: String?, val year: Int?) {
    /**
     * Nulls drop out, so "Album" and 2020 give "Album • 2020".
     */
    val line get() = listOfNotNull(kind, year?.toString()).joinToString(" • ")
}
