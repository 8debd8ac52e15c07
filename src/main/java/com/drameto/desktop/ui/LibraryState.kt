package com.drameto.desktop.ui

/** The Library surface's state: one list the eye narrows.
 *
 *  @param filter which quick-filter chip is laid on the list.
 *  @param items the library's items.
 */
data class LibraryState(
    val filter: LibraryFilter = LibraryFilter.ALL,
    val items: List<LibraryItem> = emptyList(),
)
