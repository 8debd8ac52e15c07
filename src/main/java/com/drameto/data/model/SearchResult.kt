/*
 * Search hits come as a top track, a track, or a browse item.
 */
package com.drameto.data.model

/**
 * Heterogeneous search results.
 */
sealed interface SearchResult {
    data class TopTrack(val song: Song) : SearchResult
    data class Track(val song: Song) : SearchResult
    data class Browse(val item: BrowseItem) : SearchResult
}
