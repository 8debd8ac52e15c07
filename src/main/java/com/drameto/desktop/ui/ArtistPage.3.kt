/*
 * Renders an artist's discography as a heading, an optional row of tab chips and one shelf of
 * cards for the chosen tab. The tabs are label and release-list pairs built from the artist state,
 * and a remembered index picks which pair feeds both the shelf and the show-all link. Clicking a
 * chip only changes that index, so the shelf and link follow on recomposition.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable fun Discography(state: ArtistState) {
    val albums = state.albums
    val albumsOnly = state.albumsOnly
    val singles = state.singles
    // The first tab is always present and holds every album, even when that list is empty, so tabs
    // is never empty and indexing it below cannot fail; the other two tabs appear only when their
    // lists have items.
    val tabs = buildList {
        add("Popular releases" to albums)
        if (albumsOnly.isNotEmpty()) add("Albums" to albumsOnly)
        if (singles.isNotEmpty()) add("Singles and EPs" to singles)
    }
    // The chosen tab resets whenever the album list changes.
    var selectedTab by remember(albums) { mutableStateOf(0) }
    val nav = LocalNav.current
    Column {
        Text(
            "Discography",
            modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 10.dp),
            color = K.ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
        )
        // With only the first tab there is nothing to switch between, so no chips are drawn and
        // the index stays at 0.
        if (tabs.size > 1) {
            Row(
                modifier = Modifier.padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                tabs.forEachIndexed { index, (label, _) ->
                    val selected = index == selectedTab
                    Text(
                        label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (selected) K.ink else K.raised2)
                            .clickable { selectedTab = index }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        color = if (selected) K.panel else K.ink,
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // The index is clamped because the tab count can shrink while albums stays the same, since
        // the remember key is albums alone; for example, a saved 2 with only two tabs becomes 1.
        val (title, list) = tabs[selectedTab.coerceIn(tabs.indices)]
        // The empty title leaves the shelf without a heading of its own, since the tab chips
        // already label it.
        CardShelf("", list.map { cardOf(it) })
        Box(
            modifier = Modifier.padding(start = 24.dp, top = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keying on nav, title and list keeps the same lambda across recompositions until the
            // tab or its contents change, and the opened page gets the tab's label and full list.
            val openDiscography = remember(nav, title, list) {
                { nav.open(Page.Cards(title, list)) }
            }
            ShowAllLink(openDiscography)
        }
    }
}
