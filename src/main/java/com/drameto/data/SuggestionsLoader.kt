/*
 * Fetches search suggestions for the typed input and returns the parsed suggestion strings.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser

private class SuggestionsLoader(
    private val input: String,
) {
    suspend fun load(): List<String> = InnertubeParser.parseSearchSuggestions(Innertube.searchSuggestions(input))
}
