/*
 * Draws a floating label near the pointer while DragSongs is carrying songs, and nothing
 * otherwise. It recomposes from the carrying and at flows, so it follows each move and vanishes
 * when drop sets carrying to null.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** The label that follows the pointer while songs are dragged. */
@Composable
fun DragSongsLabel() {
    val carrying by DragSongs.carrying.collectAsState()
    val at by DragSongs.at.collectAsState()
    // Returning early emits no UI at all.
    val songs = carrying ?: return
    // One song shows its title; three songs show "3 songs".
    val label = if (songs.size == 1) songs[0].title else "${songs.size} songs"
    // The offset is read in the layout phase, 14 pixels right of and 10 below the pointer
    // position, leaving the pointer itself uncovered.
    Text(
        label,
        modifier = Modifier
            .offset { IntOffset(at.x.roundToInt() + 14, at.y.roundToInt() + 10) }
            .shadow(10.dp, RoundedCornerShape(4.dp))
            .background(K.raised2, RoundedCornerShape(4.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = K.ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}
