/*
 * Gathers every shelf item for an artist browse endpoint by following continuation tokens page by
 * page, then merges and filters the result.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.ShelfItem

/** Browses [browseId] with [params] and follows its continuation pages (at most 10),
 *  de-duplicated by browseId and explicit-filtered. */
suspend fun artistItems(browseId: String, params: String): List<ShelfItem> {
    val out = InnertubeParser.parseShelfItemsPage(Innertube.browse(browseId, params))
    val items = out.items.toMutableList()
    var cont = out.continuation
    val seen = HashSet<String>()
    // Stops on a null or repeated token, or after ten distinct tokens, so at most eleven pages are
    // fetched including the first.
    while (cont != null && seen.add(cont) && seen.size <= 10) {
        val page = InnertubeParser.parseShelfItemsPage(Innertube.browseContinuation(cont))
        items += page.items
        cont = page.continuation
    }
    val hide = ContentFilter.hideExplicit
    // Earlier pages win on duplicate browseIds.
    return items.distinctBy { it.browseId }.filterNot { hide && it.explicit }
}
