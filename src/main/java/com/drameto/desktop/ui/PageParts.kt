/*
 * Small pieces the list pages are built from: the big page title, the space after a page's last
 * item, and the coloured mood/genre tiles that open a mood page.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.model.MoodGenre

/** A page's title, large and bold, with the page's side padding. */
@Composable
fun PageTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 16.dp),
        color = K.ink, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/** Room after a page's last item, so it can scroll clear of the player bar. */
@Composable
fun PageEnd() {
    Spacer(Modifier.height(48.dp))
}

/** Tile colours, picked by the mood's title so a mood keeps its colour between loads. */
private val MoodColours = listOf(
    Color(0xFF8C1932), Color(0xFF1E3264), Color(0xFF477D95), Color(0xFF503750),
    Color(0xFF148A08), Color(0xFFBA5D07), Color(0xFF777777), Color(0xFFAF2896),
)

/** One tile per mood or genre; a click opens its mood page. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MoodTiles(moods: List<MoodGenre>) {
    val nav = LocalNav.current
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        moods.forEach { m ->
            Box(
                Modifier.size(width = 180.dp, height = 56.dp)
                    .clip(RoundedCornerShape(K.corner))
                    .background(MoodColours[Math.floorMod(m.title.hashCode(), MoodColours.size)])
                    .clickable(role = Role.Button) { nav.open(Page.Mood(m.title, m.browseId, m.params)) }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // White on these mid-dark fills keeps the label readable in either theme.
                Text(
                    m.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
