/*
 * Small list pieces the history, Wrapped and smart playlist pages share: a quiet hint for an empty
 * list, the ranked song and artist rows of Wrapped, the closing line of a page, and the smart
 * playlist's empty note and end item. Rows follow RankRow's layout and take their colours from K.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.Cover

/** A quiet line shown where a list has nothing to show. */
@Composable
fun EmptyHint(text: String) {
    Text(text, Modifier.padding(24.dp), color = K.ink2, fontSize = 14.sp)
}

/** One ranked song of a Wrapped: rank, cover, title over [sub], and its play count. */
@Composable
fun TrackRow(title: String, sub: String, index: Int, artUrl: String?, plays: Int) {
    RankedLine(index, artUrl, false, title, sub, if (plays == 1) "1 play" else "$plays plays")
}

/** One ranked artist of a Wrapped: rank, round picture, name over [sub]. */
@Composable
fun StackRow(artUrl: String?, title: String, sub: String, rank: Int) {
    RankedLine(rank, artUrl, true, title, sub, null)
}

/** The closing words at the foot of a page. */
@Composable
fun EndCap(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(top = 32.dp, bottom = 48.dp),
        color = K.ink3,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

/** What a smart playlist shows when no song matches its rules. */
@Composable
fun SmartPageEmpty() {
    EmptyHint("No songs match yet. Play some music and this list fills itself.")
}

/** The space left after a smart playlist's last row. */
@Composable
fun SmartPageEnd() {
    Spacer(Modifier.height(80.dp))
}

@Composable
private fun RankedLine(rank: Int, artUrl: String?, round: Boolean, title: String, sub: String, trailing: String?) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(rank.toString(), Modifier.width(28.dp), color = K.ink2, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Cover(artUrl, 48.dp, if (round) CircleShape else RoundedCornerShape(4.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = K.ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (sub.isNotBlank()) {
                Text(sub, color = K.ink3, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (trailing != null) Text(trailing, color = K.ink3, fontSize = 13.sp)
    }
}
