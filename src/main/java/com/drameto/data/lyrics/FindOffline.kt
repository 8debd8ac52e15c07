/*
 * Exposes the repository's offline lyrics read as a public suspending call.
 */
package com.drameto.data.lyrics

/** Read the saved lyrics for a video, or null when there are none. */
suspend fun findOffline(videoId: String, durationMs: Long): Lyrics? {
    return LyricsRepository.readOffline(videoId, durationMs)
}
