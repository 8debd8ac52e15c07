/*
 * Runs a catalogue search and passes the parsed rows through ContentFilter before returning them.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.SearchFilter
import com.drameto.data.model.SearchResult

/** Searches the catalogue, scoped to what the user asked for. */
suspend fun MusicRepository.search(query: String, filter: SearchFilter): List<SearchResult> {
    val response = Innertube.search(query, filter.params)
    // The parser's second argument is true only for the VIDEOS filter.
    return ContentFilter.results(
        InnertubeParser.parseSearchPage(response, filter == SearchFilter.VIDEOS).rows,
    )
}
