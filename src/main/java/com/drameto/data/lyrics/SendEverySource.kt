/*
 * Fans one track request out to every lyrics source at once, so results reach the channel in
 * finishing order rather than source order.
 */
package com.drameto.data.lyrics

import com.drameto.data.settings.LyricsSource

import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope

private fun ProducerScope<Pair<LyricsSource, Result<Lyrics>>>.sendEverySource(
    videoId: String,
    title: String,
    artist: String,
    durationMs: Long,
) {
    // Ask every source at once, one coroutine per source.
    for (source in LyricsSource.entries) {
        launch {
            sendAnswer(source, videoId, title, artist, durationMs)
        }
    }
}
