/*
 * Resolves an artist name to a browse id with an artist-filtered search, and runs the same search
 * once more only when the first try returns null or throws.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.BrowseType
import com.drameto.data.model.SearchFilter
import com.drameto.data.model.SearchResult

/** Searches artists by [name] up to twice, preferring a case-insensitive title match over the first
 *  artist row. Failures are treated as a miss. */
internal suspend fun artistIdSearch(name: String): String? = listOf(
    SearchFilter.ARTISTS.params,
    SearchFilter.ARTISTS.params, // second attempt after a miss
).firstNotNullOfOrNull { params ->
    runCatching {
        // Only browse rows of artist type are kept, so both the exact-title match and the fallback
        // come from artists.
        val artists = InnertubeParser.parseSearchPage(Innertube.search(name, params))
            .rows.mapNotNull { (it as? SearchResult.Browse)?.item?.takeIf { i -> i.type == BrowseType.ARTIST } }
        (artists.firstOrNull { it.title.equals(name, ignoreCase = true) }
            ?: artists.firstOrNull())?.browseId
    }.getOrNull()
}
