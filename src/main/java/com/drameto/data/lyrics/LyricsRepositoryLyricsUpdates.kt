/*
 * Polls find on the RETRY_WAITS_MS schedule and emits only on improvement, so collectors see the
 * first result followed by strictly better ones.
 */
package com.drameto.data.lyrics

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits the lyrics found, then, until the result is settled, searches again after each of
 * [LyricsRepository.RETRY_WAITS_MS] and emits whenever better ranked lyrics turn up.
 */
fun LyricsRepository.lyricsUpdates(videoId: String, title: String, artist: String, durationMs: Long): Flow<Lyrics?> = flow {
    var found = find(videoId, title, artist, durationMs)
    emit(found.lyrics)
    for (wait in RETRY_WAITS_MS) {
        // A settled result stops polling before the next wait.
        if (found.settled) break
        delay(wait)
        val again = find(videoId, title, artist, durationMs)
        // An equal rank does not count as better, so the earlier of two equally ranked results is
        // kept.
        if (rank(again.lyrics) > rank(found.lyrics)) {
            found = again
            emit(found.lyrics)
        } else {
            // Keep the better lyrics, but take over the newer settled state.
            found = LyricsRepository.Found(found.lyrics, again.settled)
        }
    }
}
