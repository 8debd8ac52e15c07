/*
 * Finds lyrics for a track by trying up to four remote queries, from most to least precise, and
 * stops at the first synced result that passes the duration check. Title and artist are cleaned
 * once and reused by every query. Each candidate is chosen by pick, converted with toLyrics and
 * passed through the local deliverable helper, which also remembers the first plain lyrics it
 * meets. When nothing synced qualifies, that plain fallback or null is the result.
 */
package com.drameto.data.lyrics

import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.jsonObject

internal suspend fun LyricsRepository.lookup(title: String, artist: String, durationMs: Long): Lyrics? = coroutineScope {
    val track = TrackNameCleaner.clean(title, artist)
    // Seconds as a Double, so 215400 ms gives 215.4, which the exact request rounds to 215.
    val durationS = durationMs / 1000.0

    // A synced without a problem ends the search; the first plain is kept as a fallback
    // while better candidates may follow.
    var plainFallback: Lyrics? = null
    // Returns a synced result only when problemWith finds nothing wrong for this duration. Any
    // other result returns null, so the caller moves on to the next query.
    fun deliverable(found: Lyrics?): Lyrics? {
        if (found is Lyrics.Synced &&
            problemWith(found, durationMs) == null
        ) {
            return found
        }
        if (plainFallback == null && found is Lyrics.Plain) {
            plainFallback = found
        }
        return null
    }

    // Exact (only with a known duration) and by-fields run at once, the free-text searches only behind them.
    val exactDeferred = if (durationMs > 0L) {
        async(Dispatchers.IO) {
            runCatching {
                request("get", "track_name" to track.title, "artist_name" to track.artist, "duration" to durationS.roundToInt().toString()).jsonObject
            }
        }
    } else {
        null
    }
    val byFieldsDeferred = async(Dispatchers.IO) {
        runCatching { request("search", "track_name" to track.title, "artist_name" to track.artist) }
    }
    // Either may fail on a network issue; only when both fail is the failure passed on.
    val exact = exactDeferred?.await()
    // An early return here still waits for the by-fields request, because coroutineScope completes
    // only after all its children.
    deliverable(exact?.getOrNull()?.let { toLyrics(it, durationMs) })?.let { return@coroutineScope it }

    val byFields = byFieldsDeferred.await()
    deliverable(pick(byFields.getOrNull(), durationS, track.title)?.let { toLyrics(it, durationMs) })
        ?.let { return@coroutineScope it }

    if (exact?.isSuccess == true || byFields.isSuccess) {
        // A free-text search by artist and title, and one by track name alone.
        val byQuery = request("search", "q" to ("${track.artist} ${track.title}"))
        deliverable(pick(byQuery, durationS, track.title, track.artist)?.let { toLyrics(it, durationMs) })
            ?.let { return@coroutineScope it }

        val byTitleAlone = request("search", "track_name" to track.title)
        deliverable(pick(sameArtist(byTitleAlone, track.artist), durationS, track.title)?.let { toLyrics(it, durationMs) })
            ?.let { return@coroutineScope it }
    } else {
        // Both requests failed: the failure of the by-fields search is rethrown.
        throw byFields.exceptionOrNull()!!
    }
    plainFallback
}
