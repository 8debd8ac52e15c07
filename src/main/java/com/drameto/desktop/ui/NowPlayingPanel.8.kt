/*
 * Renders a compact synced-lyrics preview inside a card: a header row, a short scrolling list of
 * lyric lines with the active one highlighted, and a fade at the bottom. The caller supplies the
 * LazyListState and the active index, so both scrolling and which line is lit are driven from
 * outside. Clicking a line seeks the LocalLyricsClock to its start. Both "Show all"
 * links switch the side panel to LYRICS through DesktopPrefs.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.lyrics.LyricLine
import com.drameto.data.lyrics.Lyrics
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.LocalLyricsClock
import com.drameto.desktop.SidePanel

/** One row of a synced-lyrics list: bright/bold when active, dimmed otherwise. Click seeks to it. */
@Composable
private fun LyricLine(line: LyricLine, index: Int, activeIndex: Int, colours: LyricCardColours) {
    // Only the line whose index equals activeIndex is lit; an activeIndex matching no line, such
    // as -1, leaves every line dimmed.
    val active = index == activeIndex
    val clock = LocalLyricsClock.current
    Text(
        text = line.text,
        modifier = Modifier.fillMaxWidth().clickable { clock.seekTo(line.startMs) },
        color = if (active) colours.lit else colours.unlit,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
    )
}

/**
 * Extension on ColumnScope so the header and list stack inside the caller's Column; the caller
 * owns the list state and can scroll the active line into view.
 */
@Composable
internal fun ColumnScope.lyricPreviewContent(
    colours: LyricCardColours,
    list: LazyListState,
    synced: Lyrics.Synced,
    activeIndex: Int,
) {
    // Weight 1f on the title takes the spare width, pushing "Show all" to the right edge.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "Lyrics", modifier = Modifier.weight(1f),
            color = colours.lit, fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Show all",
            modifier = Modifier.clickable { DesktopPrefs.setPanel(SidePanel.LYRICS) },
            color = colours.unlit, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
    }
    // The fixed height clips the list so it scrolls within the card, and the fade Box, drawn after
    // the LazyColumn, sits on top of it.
    Box(modifier = Modifier.fillMaxWidth().height(108.dp)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(), state = list,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Indices count from 0 over synced.lines, so they line up with activeIndex.
            itemsIndexed(synced.lines) { index, line -> LyricLine(line, index, activeIndex, colours) }
            // The link is one extra item after the last lyric, seen only once the list is scrolled
            // to its end; it does not shift the lyric indices.
            item {
                Text(
                    text = "Open Lyrics to scroll all ▸",
                    modifier = Modifier.clickable { DesktopPrefs.setPanel(SidePanel.LYRICS) },
                    color = colours.unlit, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Fades the bottom of the list into the card background.
        Box(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(36.dp)
                .background(Brush.verticalGradient(listOf(Color.Transparent, colours.background))),
        )
    }
}
