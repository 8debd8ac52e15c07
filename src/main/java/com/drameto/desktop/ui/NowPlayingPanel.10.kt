/*
 * Shows a card with up to two queue entries after the current one, read from Player's cursor and
 * size state. Clicking a row plays that entry, right-clicking opens its song menu, and the header
 * link switches the side panel to the queue.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.desktop.Cover
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.Player
import com.drameto.desktop.SidePanel

@Composable
internal fun NextInQueueCard() {
    val cursor by Player.cursor.collectAsState()
    val size by Player.size.collectAsState()
    // Hides the card when the cursor is negative or on the last entry. For example, with size 5
    // and cursor 4, the check 4 >= 4 returns early.
    if (cursor < 0 || cursor >= size - 1) return
    // Recomputed only when cursor or size changes. Takes positions cursor+1 and cursor+2 and drops
    // nulls, so cursor 3 of size 5 yields one entry.
    val next = remember(cursor, size) { (1..2).mapNotNull { Player.entry(cursor + it) } }
    // Still needed because Player.entry may return null for both positions.
    if (next.isEmpty()) return
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Next in queue", color = K.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("Open queue", color = K.ink2, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
                modifier = Modifier.clickable { DesktopPrefs.setPanel(SidePanel.QUEUE) })
        }
        val nav = LocalNav.current
        // The scope and nav are handed to openArtistMenu for right-clicks on the artist links.
        val scope = rememberCoroutineScope()
        next.forEach { e ->
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                .onRightClick { SongMenus.show(listOf(e.song), it) }
                .clickable { Player.playEntry(e.uid) },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Cover(e.song.thumbnailUrl, 40.dp, RoundedCornerShape(4.dp))
                Column(Modifier.weight(1f)) {
                    Text(e.song.title, color = K.ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    ArtistLinks(e.song, K.ink3, 12.sp, Modifier.onRightClick { openArtistMenu(scope, nav, e.song, it) })
                }
            }
        }
    }
}
