/*
 * Formats and lays out chapter entries for podcast chapter lists. A duration formatter and a
 * windowing helper prepare values for the rows. A composable reports a song's live position from
 * either a remote device or the local player. Two row composables draw a compact chapter entry and
 * a fuller saved-chapter entry, both using the same remembered hover source to tint the
 * background. Neither row keeps saved or playing state of its own: the caller passes it in and
 * handles every click through the supplied callbacks.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.data.connect.KlangConnect
import com.drameto.data.model.Song
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.Artwork
import com.drameto.desktop.Player
import com.drameto.desktop.rememberProgress

/** "3 h 55 min" / "41 min" / "1 min 30 s" / "45 s". */
fun chapterLength(ms: Long): String {
    // Integer division truncates, so 90_999 ms counts as 90 s, anything under one second prints "0
    // s", and a negative input falls through to the last branch.
    val s = ms / 1_000
    return when {
        // Example: 14_100 s is 3 h with 3300 s left, so "3 h 55 min"; seconds are dropped here,
        // and an exact hour still prints "0 min".
        s >= 3600 -> "${s / 3600} h ${s % 3600 / 60} min"
        // 90 s gives "1 min 30 s"; 2460 s gives "41 min" because a zero remainder appends nothing.
        s >= 60 -> "${s / 60} min" + if (s % 60 > 0) " ${s % 60} s" else ""
        else -> "$s s"
    }
}

/**
 * The range of [size] rows around [current], starting one row before it.
 * Clamped so the window stays full-sized at either end of the list.
 */
fun chapterWindow(count: Int, current: Int, size: Int): IntRange {
    // Example count 10, size 4: current 0 makes start -1, clamped to 0, giving 0..3; current 9
    // makes start 8, clamped to 6, giving 6..9. The coerceAtLeast keeps the upper bound from
    // dropping below 0, which would make coerceIn throw.
    val start = (current - 1).coerceIn(0, (count - size).coerceAtLeast(0))
    // minOf stops the range at count when the list is shorter than size: count 3 gives 0..2, and
    // count 0 gives an empty range.
    return start until minOf(start + size, count)
}

/**
 * The live playing position for a song, or null if it isn't the current track.
 * A remote device playing elsewhere has priority: then only its track counts.
 */
@Composable
fun rememberPlayingMs(song: Song): Long? {
    // Collecting the queue and index as state makes the caller recompose when the current track
    // changes.
    val queue by Player.queue.collectAsState()
    val index by Player.index.collectAsState()
    // The remote check comes first, so a matching local queue entry is ignored while another
    // device is playing.
    val remote = KlangConnect.playingElsewhere.collectAsState().value
    return if (remote != null) {
        // A remote with no state or no song compares as a mismatch and yields null.
        if (remote.state?.song?.videoId == song.videoId)
            rememberRemotePosition(remote) { KlangConnect.remotePositionMs(remote) }
        else null
    } else {
        // getOrNull makes an empty queue or an out-of-range index yield null instead of throwing.
        if (queue.getOrNull(index)?.videoId == song.videoId)
            rememberProgress(song).positionMs
        else null
    }
}

/**
 * One row of a chapter list; the [current] chapter's title reads coral.
 */
@Composable
fun ChapterRow(
    title: String,
    imageUrl: String?,
    lengthText: String?,
    current: Boolean,
    /** Whether this chapter is in Your Episodes — drives the ➕/✓ on its right. */
    saved: Boolean,
    onClick: () -> Unit,
    onToggleSaved: () -> Unit,
    modifier: Modifier = Modifier,
    picture: Dp = 85.dp,
) {
    // The interaction source is remembered so hover tracking survives recomposition; hoverable
    // feeds it and the collected flag picks the background.
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // Clip comes before background so the tint follows the rounded corners; the final padding sits
    // inside the hover and click area.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(if (hovered) K.hover else Color.Transparent)
            .hoverable(hover)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 16:9 card.
        Artwork(imageUrl, Modifier.width(picture).height(picture * 9 / 16), RoundedCornerShape(4.dp))
        // The weighted column takes the width left between the fixed artwork and the glyph, so
        // long titles ellipsize rather than pushing the glyph out.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = if (current) K.coral else K.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // A null length drops the second line entirely, leaving the title alone in the column.
            if (lengthText != null) {
                Text(lengthText, color = K.ink3, fontSize = 13.sp)
            }
        }
        // On the right; click toggles the chapter in and out of Your Episodes.
        Glyph(
            if (saved) Icons.Rounded.CheckCircle else Icons.Rounded.AddCircleOutline,
            if (saved) "Remove from Your Episodes" else "Save chapter",
            onClick = onToggleSaved, size = 20.dp, accent = saved,
        )
    }
}

/**
 * One saved chapter: its artwork (the chapter's own image when it has one),
 * the title, "Chapter • episode name", a meta line, and a row with the remove
 * glyph and the play disc. Click opens the chapter.
 */
@Composable
fun SavedChapterRow(
    chapter: Podcasts.SavedChapter,
    /** Shown in the meta line before the length; null or blank leaves it out. */
    dateText: String?,
    onRemove: () -> Unit,
    onPlay: () -> Unit,
    onOpen: () -> Unit,
) {
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // The 24 dp padding comes before clip, so the side margin stays outside the rounded hover tint
    // while the inner 12 dp sits inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (hovered) K.hover else Color.Transparent)
            .hoverable(hover)
            .clickable(onClick = onOpen)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The chapter's own image when it has one, else the episode thumbnail.
        val art = chapter.imageUrl ?: chapter.episode.thumbnailUrl
        // The artwork box is a fixed 148 by 98 dp whichever image is used.
        Artwork(art, Modifier.width(148.dp).height(98.dp), RoundedCornerShape(8.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                chapter.title,
                color = K.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Held to one line so a long episode title cannot push the meta and action lines down.
            Text(
                "Chapter • ${chapter.episode.title}",
                color = K.ink3,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Meta line: the date, then the length when there is one.
            val length = if (chapter.endMs > chapter.startMs)
                // Example startMs 60_000 and endMs 150_000 give 90_000 ms, "1 min 30 s"; equal or
                // reversed bounds give no length instead of "0 s" or a negative.
                chapterLength(chapter.endMs - chapter.startMs) else null
            // A blank date with length "41 min" yields "41 min"; with neither, the joined string
            // is empty.
            val meta = listOfNotNull(dateText?.takeIf { it.isNotBlank() }, length)
                .joinToString(" • ")
            // Skipping the Text on empty meta avoids an extra spacedBy gap.
            if (meta.isNotEmpty())
                Text(meta, color = K.ink2, fontSize = 13.sp)
            // The actions line: the saved ✓ leads, the play disc sits at the end.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Every row here is already saved, so the glyph is always the filled check and
                // only removes.
                Glyph(Icons.Rounded.CheckCircle, "Remove from Your Episodes",
                    onClick = onRemove, accent = true, size = 22.dp)
                // The weighted empty box pushes the play disc to the right edge.
                Box(Modifier.weight(1f))
                PlayDisc(36.dp, "Play ${chapter.title}", onClick = onPlay)
            }
        }
    }
}
