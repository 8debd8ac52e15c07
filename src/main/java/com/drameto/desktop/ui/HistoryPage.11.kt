/*
 * Renders the replay section's header and its empty-period message. Both read one
 * MutableState<ReplayPeriod> owned by the caller, so a chip click in the header writes that state
 * and recomposes every reader, including the message text. The header draws its summary and badge
 * rows from slot lambdas the caller passes in.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.model.Song
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

// Header of the replay list: title, period chips, a button that plays the top songs,
// the summary row and, when there are any, the badges row.
@Composable
fun ReplayHeader(
    badges: List<*>,
    top: List<Song>,
    context: PlayContext,
    periodState: MutableState<ReplayPeriod>,
    summaryContent: @Composable FlowRowScope.() -> Unit,
    badgesContent: @Composable FlowRowScope.() -> Unit,
) {
    // The `by` delegate writes each assignment back into the caller's state object, so the chosen
    // period is shared rather than kept locally.
    var period by periodState
    Column(
        Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Your Replay", color = K.ink, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One chip per enum entry, in declaration order; only the chip equal to the current
            // period is marked selected.
            ReplayPeriod.entries.forEach { p ->
                Chip(p.label, p == period) { period = p }
            }
            // The weighted spacer takes the leftover width, pushing the play button to the row's
            // right end.
            Spacer(Modifier.weight(1f))
            if (top.isNotEmpty()) {
                // Playback starts at index 0, the first song in the list, using the given play
                // context.
                PillButton("Play your top songs") { Player.playAll(top, 0, context) }
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = summaryContent
        )
        // The badges list only decides whether the row appears; badgesContent supplies what is
        // drawn.
        if (badges.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = badgesContent
            )
        }
    }
}

// Shown when nothing was played in the chosen period.
@Composable
fun ReplayEmptyMessage(periodState: MutableState<ReplayPeriod>) {
    // lowercase() lowers the whole label so it reads naturally inside the sentence.
    val period by periodState
    Text(
        "Nothing played ${period.label.lowercase()} yet.",
        Modifier.padding(24.dp),
        color = K.ink2,
        fontSize = 14.sp
    )
}
