/*
 * Looks up a Spotify Canvas video URL for a song and draws that video in place of the album cover.
 * rememberCanvasUrl reads and writes a shared, size-capped map under its lock. It only calls
 * SpotifyWebPlayer when the preference is on, a duration is known, the id passes isYouTubeId and a
 * cookie exists. CanvasOrCover then takes a player for that URL from CanvasHub, pauses it along
 * with playback, and shows its frames only while it plays.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import com.drameto.data.isYouTubeId
import com.drameto.data.lyrics.Romanizer
import com.drameto.data.model.Song
import com.drameto.data.spotify.SpotifyWebPlayer
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.Player
import com.drameto.desktop.account.DesktopServices
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.CancellationException

// Access-ordered LRU cache of Canvas URLs by videoId, capped at 200 entries.
private val canvasUrls: MutableMap<String, String?> =
    object : java.util.LinkedHashMap<String, String?>(64, 0.75f, true) {
        // With access order on, every get moves an entry to the end, so the least recently read
        // entry is evicted once a put makes the size 201.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String?>?): Boolean = size > 200
    }

/** True when some line has non-Latin letters and the romanizer yields at least one line for them. */
fun romanizeToggleShown(lines: List<String>): Boolean =
    lines.any { line -> line.any { Character.isLetter(it) && Character.UnicodeScript.of(it.code) != Character.UnicodeScript.LATIN } } &&
        Romanizer.lines(lines).any { it != null }

/** Canvas URL for [song], cached by videoId. */
@Composable
fun rememberCanvasUrl(song: Song?, remoteDurationMs: Long? = null): String? {
    val enabled by DesktopPrefs.canvas.collectAsState()
    val playerDuration by Player.durationOf.collectAsState()
    // A remote duration, when given, takes precedence over the local player's duration for this song.
    val durationMs = remoteDurationMs ?: playerDuration.takeIf { it.first == song?.videoId }?.second ?: 0L
    // Seeding from the cache lets a known URL show on the first frame, before the producer runs.
    val initial = known(song, enabled)
    // The keys use durationMs > 0 rather than the value, so later duration changes do not refetch.
    // containsKey lets a cached null, meaning no Canvas, stop the lookup.
    return produceState(
        initialValue = initial,
        song?.videoId, enabled, durationMs > 0,
        producer = {
            if (!enabled || song == null) { value = null; return@produceState }
            synchronized(canvasUrls) { if (canvasUrls.containsKey(song.videoId)) { value = known(song, enabled); return@produceState } }
            value = null
            if (durationMs <= 0 || !isYouTubeId(song.videoId)) return@produceState
            val cookie = spotifyCookie() ?: return@produceState
            val url = try {
                // The result is cached even when null, so a song without a Canvas is asked about
                // only once.
                SpotifyWebPlayer.canvasFor(song, durationMs, cookie)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a key change can stop this producer; the
                // general catch below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                // Failures are not cached, so a later key change retries.
                return@produceState
            }
            synchronized(canvasUrls) { canvasUrls[song.videoId] = url }
            value = url
        },
    ).value
}

/**
 * Returns the content only when the stored value is a non-blank JSON string; any exception while
 * reading gives null.
 */
fun spotifyCookie(): String? =
    runCatching { DesktopServices.spotify.value.value }
        .getOrNull()?.let { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }?.ifBlank { null }

private fun known(song: Song?, enabled: Boolean): String? {
    if (!enabled || song == null) return null
    // The lock is needed even for a read, because a get reorders an access-ordered map.
    synchronized(canvasUrls) { return canvasUrls[song.videoId] }
}

/**
 * The Canvas video drawn in place of [cover]. With no [url], or until the player is playing
 * with a frame, the cover shows. A player is only acquired when a URL exists, and it is
 * paused whenever nothing is playing.
 */
@Composable
fun CanvasOrCover(url: String?, modifier: Modifier = Modifier, remotePlaying: Boolean? = null, cover: @Composable () -> Unit) {
    if (url == null) { Box(modifier) { cover() }; return }
    val player = rememberCanvasPlayer(url)
    val state by player.state.collectAsState()
    val frame by player.frame.collectAsState()
    val localPlaying by Player.playing.collectAsState()
    // A remote playing flag, when given, overrides the local player.
    val isPlaying = remotePlaying ?: localPlaying
    LaunchedEffect(player, isPlaying) { player.paused = !isPlaying }
    Box(modifier) {
        val f = frame
        // The cover stays until the player reports Playing and has a frame, so the box is never
        // left empty.
        if (state == CanvasPlayer.State.Playing && f != null) {
            Image(f, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else {
            cover()
        }
    }
}

/** Acquires the shared player for [url] from [CanvasHub] and releases it when leaving composition. */
@Composable
private fun rememberCanvasPlayer(url: String): CanvasPlayer {
    val player = remember(url) { CanvasHub.acquire(url) }
    // When the URL changes, a new player is remembered, and the old one is released through this
    // dispose.
    DisposableEffect(player) { onDispose { CanvasHub.release(player) } }
    return player
}
