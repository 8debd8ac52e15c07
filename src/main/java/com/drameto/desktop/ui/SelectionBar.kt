/*
 * The bar over a song list while songs are picked: how many, the bulk actions for them, select
 * all and clear. It draws nothing while the selection is empty.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Bulk actions for the songs [selection] holds; [onSelectAll] picks every shown row. */
@Composable
fun SelectionBar(selection: Selection, onClearSelection: () -> Unit, onSelectAll: () -> Unit) {
    // Collected so the bar appears and counts as rows are picked.
    val picked by selection.ids.collectAsState()
    if (picked.isEmpty()) return
    val chosen = selection.selected
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).height(48.dp)
            .clip(RoundedCornerShape(6.dp)).background(K.raised2).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            if (picked.size == 1) "1 song selected" else "${picked.size} songs selected",
            color = K.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
        )
        BarButton("Play next") { SongActions.playNext(chosen); onClearSelection() }
        BarButton("Add to queue") { SongActions.addToQueue(chosen); onClearSelection() }
        SongMenuButtonLabelled("Add to playlist", chosen)
        BarButton("Select all", onSelectAll)
        Glyph(Icons.Rounded.Close, "Clear selection", onClick = onClearSelection)
    }
}
