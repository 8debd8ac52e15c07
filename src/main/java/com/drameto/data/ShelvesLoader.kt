/*
 * Loads Home shelves for one browse ID and optional params, falling back to continuation parsing
 * when no regular shelves parse, then drops empty shelves before content filtering.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.HomeShelf

private class ShelvesLoader(
    private val browseId: String,
    private val params: String?,
) {
    suspend fun load(): List<HomeShelf> {
        val response = Innertube.browse(browseId, params)
        val parsed = InnertubeParser.parseHome(response).ifEmpty { InnertubeParser.parseHomeContinuation(response) }
        return ContentFilter.shelves(parsed.filter { it.items.isNotEmpty() })
    }
}
