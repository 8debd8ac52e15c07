/*
 * Shows a small "Up next" card once the current track is within fifteen seconds of its end,
 * previewing the entry that will play after it. Player state and the open side panel arrive as
 * collected flows, while a one-second polling effect sets the near-end flag. The upcoming entry is
 * taken from PlayQueue's up-next lists, and the card is visible only when every condition in the
 * show expression holds. Clicking the card hands that entry's uid to Player, and the close glyph
 * sets a dismissal flag that resets when the current song changes.
 */
package com.drameto.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.Cover
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.Player
import com.drameto.desktop.SidePanel
import com.drameto.desktop.play.PlayQueue
import kotlinx.coroutines.delay

/** How near the end of the current track the popup appears. */
private const val SHOW_BEFORE_MS = 15_000L

/**
 * "Up next" card that pops in as the current track nears its end. It previews
 * the entry about to play and can be clicked to play it now or dismissed.
 *
 * Dismissal ("✕") is remembered per *current* track, so skipping away re-shows
 * the card for whatever comes next. The card is also suppressed when the queue
 * panel is open and for songs the player cannot seek.
 */
@Composable
fun UpNextCard(modifier: Modifier = Modifier) {
    val queue by Player.queue.collectAsState()
    val index by Player.index.collectAsState()
    val panel by DesktopPrefs.panel.collectAsState()
    // getOrNull gives a null song when the index falls outside the queue, and a null song keeps
    // the card hidden.
    val song = queue.getOrNull(index)

    // This is not keyed on the song, so the effect below resets it whenever the videoId changes.
    var near by remember { mutableStateOf(false) }
    // Dismissal is scoped to the song it was dismissed on: the state is re-keyed
    // on the current videoId, so the card reappears for the next track.
    var dismissed by remember(song?.videoId) { mutableStateOf(false) }

    // Near-end poll — 1 Hz so it costs nothing when idle.
    LaunchedEffect(song?.videoId) {
        // Clearing first stops a true value left over from the previous track from showing the
        // card before the first poll.
        near = false
        while (true) {
            val d = Player.durationMs()
            val p = Player.positionMs()
            // Example: with d = 200000 and p = 190000, 10000 ms remain, which lies in 1..15000, so
            // near is true; at p = 184000, 16000 ms remain and it is false. Tracks of 30 s or
            // less, positions of 0 and remainders of 0 or less never qualify.
            near = d > 30_000 && p > 0 && (d - p) in 1..SHOW_BEFORE_MS
            // The loop ends only when the effect is cancelled, either by a new videoId or by
            // leaving composition.
            delay(1000)
        }
    }

    // The upcoming entry: the first one across the three up-next lists. Keyed on
    // the queue entries and index so a change re-derives the preview.
    val entries by PlayQueue.entries.collectAsState()
    val next = remember(entries, index) {
        // The three lists are joined in order, so a play-next entry comes before the others; if
        // all three are empty, next is null and the card stays hidden.
        PlayQueue.upNext().let { (playNext, same, cont) -> (playNext + same + cont).firstOrNull() }
    }

    // canSeek is not remembered, so it is checked again on every recomposition.
    val show = near && !dismissed && next != null &&
        panel != SidePanel.QUEUE && song != null && Player.canSeek(song)

    AnimatedVisibility(
        visible = show,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
    ) {
        // The content can still compose during the exit animation, so a null next renders nothing;
        // n also gives the click lambda a non-null entry.
        val n = next ?: return@AnimatedVisibility
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            // The card itself is the hit target — clicking anywhere on it plays
            // the upcoming entry.
            modifier =
                Modifier
                    .width(320.dp)
                    .shadow(16.dp, RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
                    .background(K.raised2)
                    .clickable { Player.playEntry(n.uid) }
                    .padding(10.dp),
        ) {
            Cover(n.song.thumbnailUrl, 44.dp, RoundedCornerShape(4.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    "Up next",
                    color = K.ink3,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    n.song.title,
                    color = K.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    n.song.artist,
                    color = K.ink3,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Setting dismissed makes show false, which plays the exit animation, and the flag
            // stays set until the current videoId changes.
            Glyph(Icons.Rounded.Close, "Not now", size = 16.dp, box = 28.dp) {
                dismissed = true
            }
        }
    }
}
