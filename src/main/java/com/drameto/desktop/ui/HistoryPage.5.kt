/*
 * Draws rows for a ranked history list, each showing the rank, a cover image, the title with an
 * optional subtitle, and the play count with listening time. RankRow lays out one TopEntry, and
 * BadgeChip draws a small tinted rounded label, both with colors from K.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import com.drameto.data.history.TopEntry
import com.drameto.desktop.Cover

@Composable
fun BadgeChip(text: String) {
    // Clipping before the background keeps the coral tint inside the rounded shape, and the later
    // padding sits inside the tint.
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(K.coral.copy(alpha = 0.18f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = K.ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
fun RankRow(rank: Int, e: TopEntry, round: Boolean, onClick: (() -> Unit)?) {
    // The 24dp padding comes before the clip, so it stays outside the rounded, clickable area,
    // while the 10dp padding falls inside it and enlarges the hit area.
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 24.dp)
            .clip(RoundedCornerShape(6.dp))
            // Only clickable when a handler is given.
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed width keeps the covers lined up whether the rank has one or two digits.
        Text(
            rank.toString(), Modifier.width(28.dp),
            color = K.ink2, fontSize = 16.sp, fontWeight = FontWeight.Bold
        )
        // Passing round gives a circular cover; otherwise the cover is a square with 4dp corners.
        Cover(e.thumbnailUrl, 48.dp, if (round) CircleShape else RoundedCornerShape(4.dp))
        // The weight gives this column the leftover width, so a long title ends in an ellipsis
        // instead of pushing the stats text out.
        Column(Modifier.weight(1f)) {
            Text(
                e.title, color = K.ink, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // An empty or whitespace-only subtitle is left out, so the title sits alone in the
            // column.
            if (!e.subtitle.isBlank()) {
                Text(
                    e.subtitle, color = K.ink3, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Integer division drops the remainder, so 119999 ms shows as 1 min and anything under
        // 60000 shows as 0 min.
        Text("${e.plays} plays \u00b7 ${e.listenedMs / 60000} min", color = K.ink3, fontSize = 13.sp)
    }
}
