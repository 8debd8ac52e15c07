/*
 * Renders a compact player card for one song: a cover-tinted panel with the artwork, title and
 * artist, a like toggle, a back-to-app button, a time row with a seek bar, and the transport
 * controls. All state arrives as parameters, and every tap is routed out through the MiniActions
 * callbacks, so the composable keeps no playback state of its own. When an episode is supplied,
 * speed and 15-second skip buttons are added. A live episode replaces the time row with a LIVE
 * label and mutes both skip buttons.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.model.Song
import com.drameto.desktop.Cover
import com.drameto.desktop.rememberCoverColor
import com.drameto.desktop.tint

@Composable
internal fun MiniPlayerContent(song: Song, playing: Boolean, positionMs: Long, durationMs: Long, actions: MiniActions = MiniActions(), episode: MiniEpisode? = null) {
    val liked = isLiked(song)
    // The colour taken from the thumbnail, with K.panel also supplied, is passed to tint with the
    // panel colour at .28 to build the frame fill.
    val wash = rememberCoverColor(song.thumbnailUrl, K.panel)
    Row(Modifier.fillMaxSize().miniFrame(tint(wash, K.panel, .28f)).padding(18.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Cover(song.thumbnailUrl, 96.dp, RoundedCornerShape(6.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text(song.title, color = K.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1); Text(song.artist, color = K.ink3, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1) }
                // The callback gets the negation of the current flag, so tapping a liked song asks
                // to unlike it. The icon, spoken label and tone all follow that same flag.
                Glyph(if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, if (liked) "Remove from Liked songs" else "Save to Liked songs", onClick = { actions.like(song, !liked) }, active = liked, size = 16.dp, box = 26.dp)
                Glyph(Icons.AutoMirrored.Rounded.OpenInNew, "Back to Klang", onClick = { actions.back() }, size = 16.dp, box = 26.dp)
            }
            // A null episode makes this comparison false, so ordinary songs always get the time
            // row and seek bar.
            if (episode?.live == true) {
                Text(
                    "LIVE",
                    color = K.coral,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            } else {
                // The seek bar takes whatever width the two time labels leave, through weight(1f).
                // The position it reports goes straight to actions.seek.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) { Text(timeText(positionMs), color = K.ink3, fontSize = 10.sp); SeekBar(positionMs, durationMs, Modifier.weight(1f)) { actions.seek(it) }; Text(timeText(durationMs), color = K.ink3, fontSize = 10.sp) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // The speed button appears only when the episode has a speed. The back skip asks
                // remoteEpisodeStep for a target from the current position, a -15000 ms step and
                // the duration. On a live episode the label is drawn faint and the tap does
                // nothing.
                episode?.let { e -> e.speed?.let { SkipText(speedLabel(it), "Playback speed", onClick = e.onSpeed) }; SkipText("-15", "Back 15 seconds", if (e.live) K.faint else K.ink2) { if (!e.live) actions.seek(remoteEpisodeStep(positionMs, -15_000, durationMs)) } }
                Glyph(Icons.Rounded.SkipPrevious, "Previous", onClick = { actions.previous() }, active = true, size = 20.dp)
                Spacer(Modifier.width(8.dp))
                // actions.toggle is used directly as the click handler. The icon and its label
                // switch between pause and play with the playing flag.
                Box(Modifier.size(30.dp).clip(CircleShape).background(K.ink).clickable(onClick = actions.toggle), Alignment.Center) { Icon(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (playing) "Pause" else "Play", Modifier.size(18.dp), K.panel) }
                Spacer(Modifier.width(8.dp)); Glyph(Icons.Rounded.SkipNext, "Next", onClick = { actions.next() }, active = true, size = 20.dp)
                // This mirrors the back skip with a +15000 ms step and is shown only when an
                // episode exists.
                episode?.let { e -> SkipText("+15", "Forward 15 seconds", if (e.live) K.faint else K.ink2) { if (!e.live) actions.seek(remoteEpisodeStep(positionMs, 15_000, durationMs)) } }
            }
        }
    }
}

