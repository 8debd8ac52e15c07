/*
 * Runs one lyrics ask for the source and keeps only a successful result under the key, then clears
 * that key's running entry.
 */
package com.drameto.data.lyrics

import com.drameto.data.settings.LyricsSource

/** Start a ask for this request and remember the value when it lands. */
internal suspend fun askAndRemember(
    source: LyricsSource,
    videoId: String,
    title: String,
    artist: String,
    durationMs: Long,
    key: String,
): Result<Lyrics> {
    val outcome = LyricsRepository.ask(source, videoId, title, artist, durationMs)
    // Failures are not stored, so a later call with the same key asks again.
    if (outcome.isSuccess) LyricsRepository.found[key] = outcome

    // Free the running slot.
    LyricsRepository.running.remove(key)
    return outcome
}
