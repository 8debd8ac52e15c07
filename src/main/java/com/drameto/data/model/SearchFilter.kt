/*
 * Gives each search filter a display label and an opaque params string.
 */
package com.drameto.data.model

/**
 * Filters available for search results.
 */
enum class SearchFilter(val label: String, val params: String?) {
    /**
     * ALL is the only filter whose params value is null.
     */
    ALL(label = "All", params = null),
    SONGS(label = "Songs", params = "EgWKAQIIAWoKEAkQChAFEAMQBA=="),
    VIDEOS(label = "Videos", params = "EgWKAQIQAWoKEAkQChAFEAMQBA=="),
    ALBUMS(label = "Albums", params = "EgWKAQIYAWoKEAkQChAFEAMQBA=="),
    ARTISTS(label = "Artists", params = "EgWKAQIgAWoKEAkQChAFEAMQBA=="),
    PLAYLISTS(label = "Playlists", params = "EgWKAQIoAWoKEAkQChAFEAMQBA==");
}
