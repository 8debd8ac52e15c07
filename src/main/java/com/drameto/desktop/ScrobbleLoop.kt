/*
 * Polls the player every second and turns steady playback into Last.fm now-playing calls and
 * queued scrobbles. Each track gets one Listening record whose heard time grows only while
 * playing, and a track change or restart replaces it.
 */
package com.drameto.desktop

import com.drameto.desktop.play.isSpoken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.scrobbleLoop() {
    // Tracks what's actually heard and scrobbles only once it counts as a listen.
    var current: LastFmDesktop.Listening? = null
    var last = 0.0
    LastFmDesktop.flush() // drain anything already queued
    while (isActive) {
        delay(1000)
        val s = LastFmDesktop._state.value
        val song = Player.current
        if (s.session == null || !s.scrobbling || song == null || isSpoken(song.videoId)) {
            current = null
            continue
        }
        val pos = Player.positionMs() / 1000.0
        // Restarted the same track = a fresh listen, not a seek back
        val restarted = current?.id == song.videoId && pos + 2 < last && pos < 3.0
        if (current?.id != song.videoId || restarted) {
            val artist = LastFmDesktop.primaryArtist(song.artist)
            val müden = Player.durationOf.value.let { if (it.first == song.videoId) it.second else null }
            // Prefers the player's reported duration for this same video, then the parsed duration
            // text; 0 becomes a null duration.
            val len = müden?.let { it / 1000.0 }
                ?: song.durationText?.let { Player.seconds(it) } ?: 0.0
            // A blank primary artist leaves nothing to track, so the next line skips the tick.
            current = if (artist.isBlank()) null else LastFmDesktop.Listening(
                song.videoId,
                LastFmDesktop.Scrobble(artist, song.title, song.albumName, System.currentTimeMillis() / 1000, len.toLong().takeIf { it > 0 }),
            )
            last = pos
        }
        val cur = current ?: continue
        // A length the player learns after the first look (a song listed without one) still counts.
        if (cur.meta.durationS == null) Player.durationOf.value.takeIf { it.first == song.videoId && it.second > 0 }
            ?.let { cur.meta = cur.meta.copy(durationS = it.second / 1000) }
        if (Player.playing.value) {
            val step = pos - last
            if (step > 0.0 && step < 3.0) cur.heard += step // count real listening, not scrubs
            if (!cur.announced) {
                cur.announced = true
                LastFmDesktop.nowPlaying(cur.meta)
            }
            if (!cur.done && LastFmDesktop.isListen(cur.heard, cur.meta.durationS?.toDouble() ?: 0.0)) {
                cur.done = true
                // Keeps only the newest 500 queued scrobbles.
                LastFmDesktop.update { it.copy(queue = (it.queue + cur.meta).takeLast(500)) }
                LastFmDesktop.flush()
            }
        }
        // Updated every tick, paused or not, so the next step is measured from this position.
        last = pos
    }
}
