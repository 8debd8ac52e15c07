/*
 * Walks up to 8 home-feed continuation pages, appending each page's shelves to collected under
 * lock and republishing after each one. Each reply supplies the next token, and the first request
 * error ends the loop and is logged.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.HomeShelf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.followHomeContinuations(
    firstToken: String?,
    lock: Any,
    collected: MutableList<HomeShelf>,
    initial: List<HomeShelf>,
    extras: Array<List<HomeShelf>?>,
) {
    var token: String? = firstToken
    val maxPages = 8
    var pages = 0
    var lastError: Exception? = null
    while (token != null && pages < maxPages) {
        val reply = try {
            Innertube.browseContinuation(token!!)
        } catch (e: Exception) {
            lastError = e
            // Breaking keeps the shelves already collected and published.
            break
        }
        // A cancelled load must not publish a late page.
        ensureActive()
        val extra = InnertubeParser.parseHomeContinuation(reply)
        synchronized(lock) { collected += extra }
        publish(lock, initial, collected, extras)
        token = InnertubeParser.sectionListContinuation(reply)
        pages++
    }
    lastError?.let {
        // A failure caused by cancellation is not logged.
        ensureActive()
        // pages counts successful continuations after the first page, so one success followed by a
        // failure logs page 3.
        DebugLog.w("MusicRepository", "Home page ${pages + 2} failed", it)
    }
}
