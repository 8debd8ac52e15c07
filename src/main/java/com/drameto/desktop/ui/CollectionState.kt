/*
 * Holds what a collection screen shows as one immutable state, with a derived summary line.
 */
package com.drameto.desktop.ui

import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song

/**
 * The defaults set loading to true and error to null, so a fresh state reads as still loading.
 */
data class CollectionState(
    val title: String = "",
    val kind: String = "",
    val cover: String? = null,
    /** Attribution line. */
    val by: String? = null,
    val byId: String? = null,
    val year: String? = null,
    val songs: List<Song> = listOf(),
    val own: Boolean = false,
    /** In the library's saved lists. */
    val saved: Boolean = false,
    val editable: Boolean = false,
    /** Where the collection was imported from, if anywhere. */
    val importedFrom: String? = null,
    /** More items by the same author. */
    val moreBy: List<ShelfItem> = listOf(),
    val loading: Boolean = true,
    val error: String? = null,
) {
    /**
     * Null parts are dropped before joining, so with no year only the countAndLength text remains,
     * with no leading separator.
     */
    val line get() = listOfNotNull(year, countAndLength(songs)).joinToString(" · ")
}
