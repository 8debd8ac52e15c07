/*
 * Renders one play-history entry as a clickable row, building a song from the record once and
 * sharing it with the artist links, the menu button and the right-click menu. The row's window
 * position is tracked on every layout so a secondary press can open the song menu at the pointer;
 * a plain click calls onPlay.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.history.PlayRecord
import com.drameto.desktop.Cover

// One row of the play history: cover, title with artist links, play time and the song menu.
@Composable
fun PlayRow(
    r: PlayRecord,
    time: String,
    modifier: Modifier = Modifier,
    onPlay: () -> Unit,
) {
    // Keyed on r, so the song is rebuilt only when a different record is shown, not on every
    // recomposition.
    val song = remember(r) { r.toSong() }

    // Where this row sits in the window, kept up to date for the song menu.
    val origin = remember { WindowSpot() }
    // Modifier order matters: the outer 24dp padding comes before clip and clickable, so the
    // rounded shape and click area are inset, while the inner 12dp padding sits inside them.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .height(K.row)
                .clip(RoundedCornerShape(6.dp))
                .onGloballyPositioned { origin.coords = it }
                .pointerInput(r) {
                    // A secondary press opens the song menu for this row.
                    awaitPointerEventScope {
                        // Loops for as long as the pointerInput block lives; keying it on r
                        // restarts it with the new song when the record changes.
                        while (true) {
                            val event = awaitPointerEvent()
                            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                                // press.position is local to the row, so origin supplies the
                                // offset that places the menu in the window.
                                val press = event.changes.first()
                                // Consumed so modifiers later in the chain can see the press was
                                // already handled.
                                press.consume()
                                SongMenus.show(listOf(song), origin.of(press.position))
                            }
                        }
                    }
                }
                .clickable(onClick = onPlay)
                .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(r.thumbnailUrl, 40.dp, RoundedCornerShape(4.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(r.title, color = K.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            ArtistLinks(song, K.ink3, 13.sp)
        }
        Text(if (r.podcast) "Podcast · $time" else time, color = K.ink3, fontSize = 13.sp)
        // The fixed 36dp width keeps the time text aligned across rows.
        Box(Modifier.width(36.dp), contentAlignment = Alignment.TopStart) {
            SongMenuButton(listOf(song))
        }
    }
}
