/*
 * The timing lyrics follow: the length of a song, where playback is now, and how to seek. Here
 * reads the local Player; a remote device gets its own clock (remoteLyricsClock in ui/ConnectUi).
 */
package com.drameto.desktop

import com.drameto.data.model.Song
import kotlinx.coroutines.delay

/**
 * [durationMs] answers 0 while a song's length is unknown, [liveMs] is the position now, and
 * [onSeek] moves playback.
 */
class LyricsClock(
    private val durationMs: (Song) -> Long,
    private val liveMs: () -> Long,
    private val onSeek: (Long) -> Unit,
) {
    /**
     * The song's length once it is known. Waits up to [WAIT_MS] for the clock to report it (a
     * song that is not playing never gets one), then falls back to the song's own duration
     * text, or 0 when that is missing too.
     */
    suspend fun durationOf(song: Song): Long {
        var waited = 0L
        while (true) {
            durationMs(song).takeIf { it > 0 }?.let { return it }
            if (waited >= WAIT_MS) break
            delay(STEP_MS)
            waited += STEP_MS
        }
        return song.durationText?.let(Player::seconds)?.let { (it * 1000).toLong() } ?: 0L
    }

    fun positionMs(): Long = liveMs()

    fun seekTo(ms: Long) = onSeek(ms)

    companion object {
        private const val WAIT_MS = 3_000L
        private const val STEP_MS = 100L

        /** The local player. */
        val Here = LyricsClock(
            durationMs = { song ->
                Player.durationOf.value.takeIf { it.first == song.videoId }?.second ?: 0L
            },
            liveMs = { Player.positionMs() },
            onSeek = { Player.seekTo(it) },
        )
    }
}
