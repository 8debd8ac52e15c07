/*
 * Renders one collapsible group of listening history as a row, and maps a single play onto the
 * podcast episode type. GroupRow works out once per group whether the group has a page to open.
 * The whole row opens that page, or toggles the group when there is none, while the chevron always
 * toggles. The caller owns the expanded flag and receives both callbacks, so the row keeps only
 * hover and animation state.
 */
package com.drameto.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.history.HistoryGroup
import com.drameto.data.history.PlayRecord
import com.drameto.data.history.PlaySource
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.desktop.Cover

/**
 * One history group: its cover, title and summary line, and a chevron that
 * folds its songs in or out. Clicking the row opens the group's page when it
 * has one, and otherwise toggles it.
 */
@Composable
fun GroupRow(
    g: HistoryGroup,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpen: (Page) -> Unit,
) {
    // Keyed on g, so the target is worked out again only when a different group is passed, not on
    // every hover recomposition.
    val target = remember(g) { g.page() }
    // Remembered so the same interaction source, and with it the hover state, survives
    // recompositions.
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 24.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (hovered) K.hover else Color.Transparent)
            .hoverable(hover)
            .clickable {
                // A group with a page never toggles from a row click, so the chevron is its only
                // way to fold its songs in or out.
                if (target != null) {
                    onOpen(target)
                } else {
                    onToggle()
                }
            }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Newest plays first, one cover per distinct thumbnail.
        val covers = g.plays.asReversed().mapNotNull { it.thumbnailUrl }.distinct()
        // Zero-radius corners keep the four mosaic tiles flush; the outer column's clip rounds the
        // corners of the whole square.
        val square = RoundedCornerShape(0.dp)
        when {
            // A non-loose group's own source artwork takes precedence over anything derived from
            // its plays.
            !g.loose && g.source?.thumbnailUrl != null ->
                Cover(g.source?.thumbnailUrl, 56.dp, RoundedCornerShape(4.dp))
            // Several plays with enough covers: a 2x2 mosaic.
            g.plays.size > 1 && covers.size >= 4 -> Column(Modifier.size(56.dp).clip(RoundedCornerShape(4.dp))) {
                Row {
                    Cover(covers[0], 28.dp, square)
                    Cover(covers[1], 28.dp, square)
                }
                Row {
                    Cover(covers[2], 28.dp, square)
                    Cover(covers[3], 28.dp, square)
                }
            }
            else -> Cover(
                covers.firstOrNull(),
                56.dp,
                if (g.source?.kind == PlaySource.Kind.ARTIST) CircleShape else RoundedCornerShape(4.dp),
            )
        }
        // The weight lets the text take all leftover width, so long titles ellipsize instead of
        // pushing the chevron out of the row.
        Column(Modifier.weight(1f)) {
            Text(g.title(), color = K.ink, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            val line = g.line()
            // The summary line is dropped entirely when empty, leaving just the title centred
            // beside the cover.
            if (line.isNotEmpty()) {
                Text(line, color = K.ink3, fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        // Animates between 0 and 180 degrees, so the same downward icon points up while the group
        // is expanded.
        val turn by animateFloatAsState(if (expanded) 180f else 0f, label = "chevron")
        // This clickable sits inside the row, so a click here toggles the group without also
        // opening its page.
        Box(
            Modifier.size(36.dp).clip(CircleShape).clickable(onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            // The content description follows the expanded state, so assistive tools announce the
            // action the next click will perform.
            Icon(
                Icons.Rounded.ExpandMore,
                if (expanded) "Hide songs" else "Show songs",
                Modifier.size(24.dp).graphicsLayer { rotationZ = turn },
                tint = K.ink2,
            )
        }
    }
}

/** This play as a [PodcastEpisode]. */
internal fun PlayRecord.asEpisode() = PodcastEpisode(
    videoId = videoId, title = title, showTitle = artist, showBrowseId = artistId,
    thumbnailUrl = thumbnailUrl, durationText = durationText,
)
