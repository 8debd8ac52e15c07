/*
 * Renders one up-next row per queue entry, with a cover, a one-line title and artist links, and
 * clicking the row asks Player to jump to that entry. The class holds the list and is invoked with
 * an index from a lazy list's item block, so each call reads items[i].
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.Cover
import com.drameto.desktop.Player
import com.drameto.desktop.play.QueueEntry

/** Click action of an up-next row. */
internal fun upNextClick(e: QueueEntry) {
    // Skips by the entry's id, not by the row index.
    Player.skipTo(e.uid)
}

/** One row of the up-next list in the full-screen player. */
class UpNextItem(private val items: List<QueueEntry>) {
    @Composable
    operator fun invoke(listScope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val e = items[i]
        // Clipping comes before clickable so the click indication stays inside the rounded
        // corners, and padding comes after it so the padded area is clickable too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = { upNextClick(e) })
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cover(url = e.song.thumbnailUrl, size = 48.dp, shape = RoundedCornerShape(4.dp))
            // weight(1f) gives the text column the width left after the cover, so long titles
            // ellipsize instead of widening the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = e.song.title, color = K.ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                ArtistLinks(e.song, K.ink2, 13.sp, beforeOpen = FullScreen::close)
            }
        }
    }
}
