/*
 * Draws a horizontal row of clickable episode tabs bound to a caller-owned MutableState, so
 * choosing a tab writes that state and the caller can show the matching content. Each tab is a
 * column with its label above a short underline, and both are colored by whether the tab equals
 * the current selection.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.podcasts.EpisodeInfo

// Row of episode tabs; the chapters tab is only shown when there are chapters.
@Composable
fun LazyItemScope.EpisodeTabRow(chapters: List<EpisodeInfo.Chapter>, tab: MutableState<EpisodeTab>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(22.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs appear in enum declaration order, and CHAPTERS is dropped only when the list is
        // empty. If the state already holds CHAPTERS while the list is empty, no visible tab is
        // highlighted.
        EpisodeTab.entries.filter { it != EpisodeTab.CHAPTERS || chapters.isNotEmpty() }.forEach { t ->
            Column(
                modifier = Modifier
                    .clickable { tab.value = t }
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A click stores this tab in the shared state, which recomposes the row so the
                // label (K.ink versus K.ink3) and the coral underline move to the new tab
                // together.
                Text(
                    t.label,
                    color = if (tab.value == t) K.ink else K.ink3,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Underline marking the selected tab
                Box(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .width(24.dp)
                        .height(2.dp)
                        .background(if (tab.value == t) K.coral else Color.Transparent),
                )
            }
        }
    }
}
