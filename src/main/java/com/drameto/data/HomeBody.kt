/*
 * Builds the first home page. Personal radio picks are fetched at the same time as the home browse
 * request and go ahead of the parsed, non-empty shelves. Before returning, it starts followHome in
 * the repository scope with the continuation token, replacing any earlier follow-up job. A pending
 * refresh flag clears the caches first.
 */
package com.drameto.data

import com.drameto.data.MusicRepository.Fetched
import com.drameto.data.MusicRepository.HomeSource
import com.drameto.data.MusicRepository.extraShelves
import com.drameto.data.MusicRepository.extrasCache
import com.drameto.data.MusicRepository.homeMoreJob
import com.drameto.data.MusicRepository.homeRefreshRequested
import com.drameto.data.MusicRepository.nextPicks
import com.drameto.data.MusicRepository.scope
import com.drameto.data.MusicRepository.seedCache
import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.HomeShelf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CoroutineScope.homeBody(): List<HomeShelf> {
        // A requested refresh: stop the running follow-up and drop the
        // cached extras and seeds.
        if (homeRefreshRequested.getAndSet(false)) {
            // Joining waits until the old follow-up has stopped before the caches below are
            // cleared.
            homeMoreJob?.cancelAndJoin()
            extrasCache.clear()
            seedCache = null
        }
        // Personal picks. They go on top when they land and are simply
        // absent when they don't.
        val ahead = nextPicks
        // The prefetched picks are taken once, so the next call starts without them.
        nextPicks = null
        val ours = async {
            ahead?.let { future ->
                withTimeoutOrNull(5000L) { future.await() }?.let { picks ->
                    if (picks.isNotEmpty()) {
                        extrasCache[HomeSource.RADIO] =
                            Fetched(picks, System.currentTimeMillis())
                        return@async picks
                    }
                }
            }
            withTimeoutOrNull(5000L) {
                try {
                    extraShelves(HomeSource.RADIO)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    emptyList()
                }
            } ?: emptyList()
        }

        // This runs while the picks coroutine is still working, so the two requests overlap.
        val response = Innertube.browse("FEmusic_home")
        val first = ours.await() +
            InnertubeParser.parseHome(response).filter { it.items.isNotEmpty() }
        DebugLog.d("Home", "first page: " + first.joinToString { "${it.title} (${it.items.size}${if (it.personal) ", for the account" else ""})" })
        // The rest of the shelves trickle in while you're already looking.
        homeMoreJob?.cancel()
        homeMoreJob = scope.launch {
            followHomeScope(InnertubeParser.sectionListContinuation(response), first)
        }
        return first
    }
