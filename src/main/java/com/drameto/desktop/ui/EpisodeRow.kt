/*
 * One row of an episode or chapter list (Your Episodes, a show, a book): a chapter number or the
 * episode's picture, the title over its meta line, where listening was left, and on the right the
 * optional played toggle, add-to-queue and a play disc. A click on the row opens the episode when
 * the caller can open it, and plays it otherwise.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CheckCircleOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.Artwork

/**
 * An episode (or book chapter) row. [number] replaces the picture with a chapter number;
 * [progressMs] shows where listening was left; the played toggle, add-to-queue and open
 * actions appear only when given; [onMenu] opens the row's menu on a right-click.
 */
@Composable
fun EpisodeRow(
    title: String,
    meta: String,
    imageUrl: String?,
    live: Boolean,
    progressMs: Long?,
    number: Int? = null,
    watched: Boolean = false,
    onToggleWatched: (() -> Unit)? = null,
    onPlay: () -> Unit,
    onOpen: (() -> Unit)? = null,
    onAddToQueue: (() -> Unit)? = null,
    onMenu: ((Offset) -> Unit)? = null,
) {
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (hovered) K.hover else Color.Transparent)
            .hoverable(hover)
            .clickable(onClick = onOpen ?: onPlay)
            .then(if (onMenu != null) Modifier.onRightClick(onMenu) else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (number != null) {
            Text(number.toString(), Modifier.width(28.dp), color = K.ink2, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        } else {
            // A 16:9 card, as episode thumbnails are video frames.
            Artwork(imageUrl, Modifier.width(112.dp).height(63.dp), RoundedCornerShape(4.dp))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (live) LiveBadge()
                Text(
                    title,
                    color = if (watched) K.ink3 else K.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The meta line and the resume point share one line; either may be missing.
            val line = listOfNotNull(
                meta.ifBlank { null },
                progressMs?.let { "Left at ${chapterLength(it)}" },
            ).joinToString(" · ")
            if (line.isNotEmpty()) {
                Text(line, color = K.ink3, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (onToggleWatched != null) {
            Glyph(
                if (watched) Icons.Rounded.CheckCircle else Icons.Rounded.CheckCircleOutline,
                if (watched) "Mark as not played" else "Mark as played",
                active = watched,
                onClick = onToggleWatched,
            )
        }
        if (onAddToQueue != null) {
            Glyph(Icons.AutoMirrored.Rounded.PlaylistAdd, "Add to queue", onClick = onAddToQueue)
        }
        PlayDisc(size = 36.dp, contentDescription = "Play $title", onClick = onPlay)
    }
}
