/*
 * Private cards for the now-playing panel, each drawing nothing when it has no data. The lyrics
 * preview polls a shared playback clock, finds the active synced line and scrolls a lazy list to
 * it. The remote card shows the first song queued on a connected device and offers a pill that
 * pulls playback from it. The queue, station and credits cards observe player or queue flows and
 * wrap shared content composables in a Card.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.lyrics.Lyrics
import com.drameto.data.model.Song
import com.drameto.data.radio.Radio
import com.drameto.desktop.LocalLyricsClock
import com.drameto.desktop.LyricsState
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayQueue
import com.drameto.desktop.rememberLyrics
import kotlinx.coroutines.delay

@Composable
private fun LyricPreview(song: Song) {
    // The preview is skipped entirely unless the lyrics lookup has reached the Found state.
    val lyrics = (rememberLyrics(song) as? LyricsState.Found)?.lyrics ?: return
    // Only synced lyrics carry timings to follow, so plain lyrics give no preview.
    if (lyrics !is Lyrics.Synced) return
    val clock = LocalLyricsClock.current
    // Keyed on the video id so that a new song starts from a fresh clock reading rather than the
    // previous song's position.
    var posMs by remember(song.videoId) { mutableLongStateOf(clock.positionMs()) }
    // Polls the playback clock so the highlighted line follows the song.
    LaunchedEffect(song.videoId, clock) {
        // The loop ends only through cancellation, which happens when the song, the clock or the
        // composable goes away.
        while (true) { posMs = clock.positionMs(); delay(200) }
    }
    // Only the first value from lyricWindow is used, as the active line index; the scroll effect
    // below ignores negative values.
    val activeIdx = lyricWindow(lyrics.lines, posMs, 0).first
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    // Keyed on the index rather than the position, so the list animates once per line change, not
    // on every 200 ms poll.
    LaunchedEffect(activeIdx) { if (activeIdx >= 0) listState.animateScrollToItem(activeIdx) }
    // Collecting the preference recomposes the card when the cover-accent setting is toggled.
    val fromCover by com.drameto.desktop.DesktopPrefs.accentFromCover.collectAsState()
    val colours = lyricCardColours(fromCover, KlangTheme.current)
    Card(
        background = colours.background,
    ) {
        Row(
            Modifier.padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(Icons.Filled.Lyrics, null, Modifier.size(16.dp))
            Text(
                tr("Преглед на текста", "Lyrics preview"),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp,
            )
        }
        androidx.compose.foundation.lazy.LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            itemsIndexed(lyrics.lines) { index, line ->
                val isActive = index == activeIdx
                Text(
                    if (line.text.isEmpty()) "·" else line.text,
                    color = colours.lineColour(isActive),
                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
                    style = if (isActive) MaterialTheme.typography.bodyLarge
                    else MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** What plays next on a remote device. */
@Composable
private fun RemoteNextCard(device: ConnectDevice) {
    // A device with no upNext queue produces no card.
    val q = device.upNext ?: return
    // take(1) returns an empty list instead of throwing on an empty queue, and the next check
    // makes next[0] valid.
    val next = q.songs.take(1)
    if (next.isEmpty()) return
    Card {
        Text(
            tr("След това", "Up next"),
            style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp, color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Thumb(next[0].thumb(), 40, RoundedCornerShape(6.dp))
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(next[0].title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The artist line appears only while this setting is on, and it updates live
                // because the flow is collected here.
                if (DesktopSettings.showArtistName.collectAsState().value)
                    Text(next[0].artistLine, style = MaterialTheme.typography.labelSmall,
                        color = KlangTheme.current.mute, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Tapping calls PlayerHandoff.pull with this device's id.
            Pill("⇄", KlangTheme.current.sub) { com.drameto.desktop.PlayerHandoff.pull(device.id) }
        }
    }
}

/** The next song in the queue. */
@Composable
private fun NextInQueueCard() {
    val entries by PlayQueue.entries.collectAsState()
    val index by PlayQueue.index.collectAsState()
    // nextInQueue takes no queue arguments, so the remember keys on the collected entries and
    // index to recompute whenever either changes.
    val next = remember(entries, index) { nextInQueue(1) }
    if (next.isEmpty()) return
    Card {
        NextInQueueContent(next)
    }
}

@Composable
private fun StationCard(s: Radio.Station) {
    Card {
        StationContent(s)
    }
}

@Composable
private fun CreditsCard(song: Song) {
    // Collecting quality refreshes the credits whenever the player's stream quality changes.
    val quality by Player.quality.collectAsState()
    Card {
        CreditsContent(song, quality)
    }
}
