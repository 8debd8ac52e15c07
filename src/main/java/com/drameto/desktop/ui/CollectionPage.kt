/*
 * Builds the action row at the top of a collection page. It reads the queue's current context and
 * the player's playing flag to decide whether this page's collection is the one now playing. That
 * decision sets both the big button's icon and what a click does: toggle the running playback, or
 * start afresh through onPlay. The same play-or-toggle action is also published as the page head's
 * action. The more button's window position is captured on each layout so the menu opens beneath
 * it.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext
import com.drameto.desktop.play.PlayQueue
import com.drameto.desktop.play.RoomControls

/**
 * Horizontal inset applied to both the start and end of the row.
 */
private val PAGE_EDGE = 24.dp

/** The collection page's action row: play/pause, shuffle, an optional save pill, an
 *  optional [download] slot, the more button and an optional [right] text. */
@Composable
fun ActionRow(
    context: PlayContext, enabled: Boolean,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    save: Pair<String, () -> Unit>?,
    onMore: (Offset) -> Unit,
    right: String? = null,
    download: (@Composable () -> Unit)? = null,
) {
    val playingContext by PlayQueue.context.collectAsState()
    val playing by Player.playing.collectAsState()
    // True only when both browse ids are non-null and equal. A context with a null browseId never
    // counts as playing, so its button always calls onPlay. Example: queue context "a" with page
    // context "a" gives true, and a click toggles instead of restarting.
    val here = playingContext?.browseId != null && playingContext?.browseId == context.browseId
    // Where the more button sits in the window; [onMore] gets the point below it.
    val moreAt = remember { WindowSpot() }
    // Publishes this page's head (page, name, enabled state and play/pause action) after
    // every successful composition.
    val nav = LocalNav.current
    // Read during composition, so a page change recomposes the row and republishes the head under
    // the new page.
    val openPage = nav.page.collectAsState().value
    // SideEffect runs after each successful composition, so the published lambda always captures
    // the current here and onPlay.
    SideEffect {
        PageHead.now.value = PageHead.Head(
            openPage, context.name, enabled,
            { if (here) RoomControls.toggle() else onPlay() },
        )
    }
    Row(
        Modifier.fillMaxWidth().padding(start = PAGE_EDGE, end = PAGE_EDGE, top = 20.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(56.dp).shadow(10.dp, CircleShape)
                .clip(CircleShape).background(if (enabled) K.coral else K.raised2)
                // Toggles playback when this collection is already playing, else starts it.
                .clickable(onClick = { if (here) RoomControls.toggle() else onPlay() }, enabled = enabled),
            contentAlignment = Alignment.Center,
        ) {
            // Shows Pause only when this collection is playing. While another collection plays,
            // the button still shows Play.
            Icon(
                if (here && playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                if (here && playing) "Pause" else "Play",
                Modifier.size(28.dp),
                tint = K.onCoral,
            )
        }
        Glyph(Icons.Rounded.Shuffle, "Shuffle", size = 26.dp, box = 40.dp, enabled = enabled, onClick = onShuffle)
        if (save != null) {
            val (label, run) = save
            PillButton(label, run)
        }
        download?.invoke()
        // Updated on every layout pass, so the spot stays correct after scrolling or resizing.
        Box(Modifier.onGloballyPositioned { moreAt.coords = it }) {
            // Takes no enabled flag, so it stays clickable even when the row is disabled.
            Glyph(Icons.Rounded.MoreHoriz, "More", size = 26.dp, box = 40.dp, onClick = { onMore(moreAt.below()) })
        }
        // Takes all leftover width, pushing the optional right text to the end edge.
        Spacer(Modifier.weight(1f))
        if (right != null) Text(right, color = K.ink3, fontSize = 13.sp)
    }
}
