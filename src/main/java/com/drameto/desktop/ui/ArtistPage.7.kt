/*
 * Renders a rounded row for an artist's latest release that opens the item on click and offers
 * context actions on right-click. A single interaction source drives both the hover shade and the
 * appearance of the play button.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.Cover

// Card for the artist's latest release: cover, texts, and a play button shown while hovered.
@Composable
fun LatestReleaseCard(release: LatestRelease) {
    // The card built from the release item supplies the open, play and context actions, so the
    // row, the menu and the button all act on the same item.
    val card = cardOf(release.item)
    // The remembered source must be shared: hoverable writes hover events into it and
    // collectIsHoveredAsState reads them back, so a new instance per recomposition would lose the
    // hover state.
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // Modifier order matters here. The first padding sits outside the clipped shade, clip comes
    // before background so the shade is rounded, and padding(14.dp) comes last so the click area
    // includes the content inset.
    Row(
        modifier = Modifier
            .padding(start = 24.dp, top = 20.dp, end = 24.dp)
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(K.corner))
            .background(if (hovered) K.raised2 else K.raised)
            .hoverable(hover)
            .onRightClick { offset -> showCardMenu(card, offset) }
            .clickable(onClick = card.onOpen)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(release.item.thumbnailUrl, 96.dp, RoundedCornerShape(6.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // An empty line is skipped rather than drawn as a blank row.
            if (release.line.isNotEmpty()) {
                Text(release.line, color = K.ink2, fontSize = 13.sp, maxLines = 1)
            }
            Text(
                release.item.title,
                color = K.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text("Latest release", color = K.ink2, fontSize = 13.sp, maxLines = 1)
        }
        if (hovered) {
            // If card.onPlay is null, the button falls back to card.onOpen.
            PlayDisc(40.dp, "Play ${release.item.title}") { card.onPlay?.invoke() ?: card.onOpen() }
        }
    }
}
