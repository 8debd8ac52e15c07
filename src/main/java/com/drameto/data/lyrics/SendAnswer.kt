/*
 * Awaits one source's lyrics answer and emits it into the surrounding producer channel, paired
 * with that source.
 */
package com.drameto.data.lyrics

import com.drameto.data.settings.LyricsSource

import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<Pair<LyricsSource, Result<Lyrics>>>.sendAnswer(
    source: LyricsSource,
    videoId: String,
    title: String,
    artist: String,
    durationMs: Long,
) {
    // The answer is deferred, so the await below suspends until this source finishes.
    val answer = LyricsRepository.answerOf(source, videoId, title, artist, durationMs)

    // Forward the answer from this source to the caller.
    send(source to answer.await())
}
