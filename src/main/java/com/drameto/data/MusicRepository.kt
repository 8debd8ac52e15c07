/*
 * Reads the home feed and the account's library playlists through Innertube on the IO dispatcher.
 * libraryPlaylists pages through the liked-playlists browse and deduplicates by browseId. When
 * that grid is empty it falls back to looser layouts and then the landing page. It caches the
 * result under the current LibraryCache owner only if Innertube.cookie is unchanged. A cached
 * result also starts a background job on the shared scope that calls collection for each playlist,
 * and each new call cancels the previous job.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.library.LibraryCache
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.ShelfItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MusicRepository {
    /**
     * SupervisorJob keeps one failed warm job from cancelling the scope, so later warm passes can
     * still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held so the next libraryPlaylists call can cancel a warm pass started for an older result.
     */
    private var libraryWarmJob: Job? = null

    /** Runs a block off the main thread, under the caller's cancellation. */
    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    /** The home feed's shelves. */
    suspend fun home(): List<HomeShelf> = io {
        coroutineScope { InnertubeParser.parseHome(Innertube.browse("FEmusic_home")) }
    }

    /** The account's saved playlists, read page by page from the library.
     *
     *  @throws LibrarySignedOut when the library page answers signed out and
     *  no playlists were found. */
    suspend fun libraryPlaylists(strict: Boolean): List<ShelfItem> = io {
        // The session is read before the network call, and compared
        // after it, so that a result read under one account is not
        // cached under another one's key.
        val cookieAtStart = Innertube.cookie
        val liked = Innertube.browse("FEmusic_liked_playlists")
        val page = InnertubeParser.parseLibraryItemPage(liked)
        val seen = mutableMapOf<String, ShelfItem>()
        // Keyed by browseId, putIfAbsent keeps the first copy of a duplicate, and items with a
        // null browseId are dropped.
        for (item in page.items) item.browseId?.let { seen.putIfAbsent(it, item) }
        var continuation = page.continuation
        var pages = 0
        // pages counts continuation pages fetched; the post-increment lets at most 25 through, and
        // a 26th attempt leaves pages at 26.
        while (continuation != null && pages++ < 25) {
            val token = continuation
            // In non-strict mode a failed page ends the loop with what was gathered so far;
            // cancellation always propagates.
            val next = runCatching { InnertubeParser.parseLibraryItemPage(Innertube.browseContinuation(token)) }
                .onFailure { if (it is CancellationException || strict) throw it }
                .getOrNull() ?: break
            val before = seen.size
            for (item in next.items) item.browseId?.let { seen.putIfAbsent(it, item) }
            // Stop when nothing new arrived or the token repeats: a repeating response would
            // otherwise send the pass around until the cap.
            if (seen.size == before || next.continuation == token) break
            continuation = next.continuation
        }
        // Example: if 25 pages are fetched and a token is still pending, pages ends at 26, so
        // strict mode fails here; any earlier break leaves pages at 25 or below.
        check(pages <= 25 || !strict) { "more than 25 pages of playlists" }
        val results = seen.values.toList()
            .ifEmpty {
                // No playlists in the usual grid: log which layout the page
                // used, then look for playlists in any layout of the page and,
                // after that, on the library landing page.
                DebugLog.w("Library", "No playlists on the library page: ${InnertubeParser.describeLibrary(liked)}")
                InnertubeParser.looseLibraryPlaylists(liked).ifEmpty {
                    runCatching { Innertube.browse("FEmusic_library_landing") }
                        .onFailure { if (it is CancellationException) throw it }
                        .getOrNull()?.let { landing ->
                            DebugLog.d("Library", "Library landing page: ${InnertubeParser.describeLibrary(landing)}")
                            // On the landing page only items whose browseId starts with VL are
                            // kept, and the loose parser is tried there only if none are.
                            InnertubeParser.parseLibraryItemPage(landing).items
                                .filter { it.browseId?.startsWith("VL") == true }
                                .ifEmpty { InnertubeParser.looseLibraryPlaylists(landing) }
                        }.orEmpty()
                }.also {
                    // The library page answered signed out: surface it as
                    // such instead of reporting no playlists.
                    if (it.isEmpty() && InnertubeParser.answeredSignedOut(liked)) {
                        throw LibrarySignedOut()
                    }
                    if (it.isNotEmpty()) DebugLog.d("Library", "Found ${it.size} playlists in another layout")
                }
            }
        // Only a result read under the same account is cached.
        if (Innertube.cookie != cookieAtStart) {
            // A strict caller gets an IllegalStateException; otherwise the playlists are returned
            // but neither cached nor warmed.
            check(!strict) { "the account changed while its playlists were read" }
            return@io results
        }
        // The owner is captured once, so the save and the whole warm pass are tied to the account
        // current at this point.
        val owner = LibraryCache.owner()
        results.also { playlists ->
            LibraryCache.savePlaylists(playlists, owner)
            // Warm the playlists' contents in the background, for this
            // account only.
            libraryWarmJob?.cancel()
            libraryWarmJob = scope.launch {
                // One id at a time, stopping once the account changes.
                for (item in playlists) {
                    val id = item.browseId ?: continue
                    // Checked before every id, so an account switch mid-pass stops the job before
                    // it reads another playlist.
                    if (LibraryCache.owner() != owner) return@launch
                    if (LibraryCache.fresh(id, owner)) continue
                    try {
                        collection(id)
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling libraryWarmJob ends the loop instead of
                        // being swallowed as one failed playlist.
                        throw e
                    } catch (e: Exception) {
                        // Warming is best-effort: a playlist that fails is skipped.
                    }
                }
            }
        }
    }

}
