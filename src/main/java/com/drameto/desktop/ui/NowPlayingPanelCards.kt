/*
 * The two now-playing cards that wrap the card bodies of NowPlayingPanel.8 and .9: a synced-lyrics
 * preview that follows LocalLyricsClock, and the songs queued next on a remote device. Each draws
 * nothing when it has no data.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.lyrics.Lyrics
import com.drameto.data.model.Song
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.LocalLyricsClock
import com.drameto.desktop.LyricsState
import com.drameto.desktop.rememberLyrics
import kotlinx.coroutines.delay

/** Synced lyrics of [song] with the line being sung lit and scrolled into view; nothing for plain or missing lyrics. */
@Composable
internal fun LyricPreview(song: Song) {
    val lyrics = (rememberLyrics(song) as? LyricsState.Found)?.lyrics as? Lyrics.Synced ?: return
    val clock = LocalLyricsClock.current
    // A new song starts from a fresh clock reading.
    var posMs by remember(song.videoId) { mutableLongStateOf(clock.positionMs()) }
    // Polls the clock every 200 ms so the lit line follows playback, here or on a remote device.
    LaunchedEffect(song.videoId, clock) {
        while (true) { posMs = clock.positionMs(); delay(200) }
    }
    val active = lyricWindow(lyrics.lines, posMs, 0).first
    val list = rememberLazyListState()
    // Scrolls once per line change, not on every poll; -1 (before the first line) stays put.
    LaunchedEffect(active) { if (active >= 0) list.animateScrollToItem(active) }
    val fromCover by DesktopPrefs.accentFromCover.collectAsState()
    val colours = lyricCardColours(fromCover, KlangTheme.current)
    Card(colours.background) { lyricPreviewContent(colours, list, lyrics, active) }
}

/** The next two songs queued on [device]; nothing when it reports no queue. */
@Composable
internal fun RemoteNextCard(device: ConnectDevice) {
    val q = device.upNext ?: return
    val next = q.songs.take(2)
    if (next.isEmpty()) return
    Card { remoteNextCardContent(next, device, q) }
}
