/*
 * Loads the account's listening history by fetching the first history browse page and then
 * following continuation tokens, appending every page's sections to one mutable list. Only the
 * first page must succeed; later pages are best effort.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import java.util.concurrent.CancellationException

/**
 * Listening history: the `FEmusic_history` page, then the continuation pages
 * behind it, folded into one [InnertubeParser.HistoryPage] in order. The
 * sections are only concatenated. A continuation page that fails to load or
 * parse ends the walk with what was gathered so far.
 */
internal suspend fun MusicRepository.accountHistory(): InnertubeParser.HistoryPage {
    // If the first page cannot be parsed, error() throws an IllegalStateException to the caller.
    val first = InnertubeParser.parseHistoryPage(Innertube.browse("FEmusic_history"))
        ?: error("no history on the page")
    val groups = first.sections.toMutableList()
    var continuation = first.continuation
    // add runs before the size check, so the eleventh distinct token makes size 11 and ends the
    // loop unfetched.
    val seen = HashSet<String>()
    // Stop on a repeated token or after ten continuation tokens.
    while (continuation != null && seen.add(continuation) && seen.size <= 10) {
        val more = try {
            InnertubeParser.parseHistoryPage(Innertube.browseContinuation(continuation))
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            break
        } ?: break
        groups += more.sections
        continuation = more.continuation
    }
    return InnertubeParser.HistoryPage(groups, continuation = null)
}
