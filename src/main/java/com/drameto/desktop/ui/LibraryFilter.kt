/*
 * The filter choices for Your Library, each with its display label.
 */
package com.drameto.desktop.ui

/** The Your Library filter pills. */
enum class LibraryFilter(val label: String) {
    /**
     * Declaration order sets the entries' order.
     */
    ALL("All"), PLAYLISTS("Playlists"), ALBUMS("Albums"),
    ARTISTS("Artists"), PODCASTS("Podcasts"), DOWNLOADED("Downloaded"),
}
