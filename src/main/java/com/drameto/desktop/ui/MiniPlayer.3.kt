/*
 * Draws the mini player's video page: a video area that takes all spare height, with a scrim, drag
 * handle, close button, centered transport row and a bottom time/seek strip layered on it,
 * followed by a title/artist row with an optional save toggle. Playing state, position and
 * duration come in as parameters, while volume and the saved and progress episode collections are
 * collected from Player and Podcasts flows, so changes there recompose the view. Seek, skip and
 * play/pause all go through one MiniActions value; mute and saving call Player.setVolume and
 * Podcasts.setSaved directly.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.model.Song
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.Player

/** Video presentation of the mini player: the video with overlaid controls, then title and artist. */
@Composable
fun MiniVideoContent(song: Song, playing: Boolean, positionMs: Long, durationMs: Long) {
    // A new MiniActions is built on every recomposition, and every seek, skip and toggle handler
    // below uses this one instance.
    val actions = MiniActions()
    // Collected as state so the mute icon, its label and the click handler all read the current
    // level; any value at or below 0.0 counts as muted.
    val volume by Player.volume.collectAsState()
    // Episode save action reachable from the video page, resolved by videoId against the saved and progress maps.
    val saved by Podcasts.saved.collectAsState()
    val progress by Podcasts.progress.collectAsState()
    // The progress map is checked first, then the saved list. If neither holds this videoId,
    // episode is null and the save toggle is not shown.
    val episode = progress[song.videoId]?.episode ?: saved.firstOrNull { it.episode.videoId == song.videoId }?.episode
    // Only the saved list decides this. An episode found through the progress map alone still
    // shows the Add state.
    val isSaved = saved.any { it.episode.videoId == song.videoId }
    // Read here in composable scope because a CompositionLocal cannot be read inside the click
    // lambda that uses it.
    val clipboard = LocalClipboardManager.current

    Column(
        modifier = Modifier.fillMaxSize().miniFrame(K.panel),
        horizontalAlignment = Alignment.Start,
    ) {
        // The children of this Box are drawn in order, so the scrim, handle, buttons and seek
        // strip that follow all paint over the video.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            EpisodeVideoBox(song = song, modifier = Modifier.fillMaxSize(), null, false)
            // Top/bottom darkening so the white transport + time overlays stay legible over the video.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Black.copy(alpha = 0.45f),
                            0.35f to Color.Transparent,
                            0.70f to Color.Transparent,
                            1f to Color.Black.copy(alpha = 0.60f),
                        ),
                    ),
            )
            // Purely visual, with no click handler and no content description, so screen readers
            // skip it.
            Icon(
                Icons.Rounded.DragHandle,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 4.dp).size(22.dp),
            )
            Box(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)) {
                // Tinted white so it shows against the darkened top band of the scrim.
                Glyph(Icons.Rounded.Close, "Close", size = 18.dp, tint = Color.White) { MiniPlayer.close() }
            }

            // Centered control row: volume · back15 · prev · play · next · forward15 · copy-link.
            Row(modifier = Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Keeps the last non-zero volume so unmute can restore it. It is remembered inside
                // this Row, so it survives recomposition but resets to 0.8 if the Row leaves
                // composition.
                var before by remember { mutableDoubleStateOf(0.8) }
                // Example: at volume 0.5 a click stores before = 0.5 and sets 0.0, and the next
                // click sets 0.5 again. The 0.8 fallback is used only when before is not positive.
                Glyph(
                    if (volume <= 0.0) Icons.AutoMirrored.Rounded.VolumeOff else Icons.AutoMirrored.Rounded.VolumeUp,
                    if (volume <= 0.0) "Unmute" else "Mute",
                    size = 20.dp,
                    tint = Color.White,
                    onClick = {
                        if (volume > 0.0) { before = volume; Player.setVolume(0.0) }
                        else Player.setVolume(if (before > 0.0) before else 0.8)
                    },
                )
                // Clamped at zero: at position 9 000 ms the target of -6 000 becomes 0.
                SkipText("-15", "Back 15 seconds", Color.White) { actions.seek((positionMs - 15_000).coerceAtLeast(0)) }
                Glyph(Icons.Rounded.SkipPrevious, "Previous", size = 24.dp, tint = Color.White, onClick = { actions.previous() })
                // The whole 52 dp white circle is the click target. actions.toggle is passed as a
                // function value, not called here.
                Box(
                    modifier = Modifier.size(52.dp).clip(CircleShape).background(Color.White).clickable(onClick = actions.toggle),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon shows the action a click will take: Pause while playing, Play
                    // otherwise.
                    Icon(
                        if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = if (playing) "Pause" else "Play",
                        modifier = Modifier.size(32.dp),
                        tint = Color.Black,
                    )
                }
                Glyph(Icons.Rounded.SkipNext, "Next", size = 24.dp, tint = Color.White, onClick = { actions.next() })
                SkipText("+15", "Forward 15 seconds", Color.White) {
                    // The cap is the duration only when it is known. Example: position 170 000
                    // with duration 180 000 seeks to 180 000. A duration of 0 or less means no
                    // cap, so the raw sum is used.
                    actions.seek((positionMs + 15_000).coerceAtMost(if (durationMs > 0) durationMs else Long.MAX_VALUE))
                }
                Glyph(Icons.Rounded.Share, "Copy link", size = 20.dp, tint = Color.White) {
                    // The link is built only from song.videoId, and a toast confirms the copy.
                    clipboard.setText(AnnotatedString("https://music.youtube.com/watch?v=${song.videoId}"))
                    Toasts.show("Link copied")
                }
            }

            // Time + draggable seek, overlaid on the bottom of the video.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                Row(modifier = Modifier.fillMaxWidth()) {
                    // weight(1f) stretches the elapsed time across the row, which pushes the total
                    // duration to the right edge.
                    Text(timeText(positionMs), modifier = Modifier.weight(1f), fontSize = 11.sp, color = Color.White)
                    Text(timeText(durationMs), fontSize = 11.sp, color = Color.White)
                }
                // Positions reported by the seek bar are forwarded to actions.seek without
                // clamping here.
                // Hovering the rail shows the video's frame there on a hover card.
                val looker = remember(song.videoId) { FrameLooker(song.videoId) }
                DisposableEffect(looker) { FrameLookerDisposable(looker) }
                SeekBar(posMs = positionMs, totalMs = durationMs, onSeek = { actions.seek(it) }, modifier = Modifier.fillMaxWidth(),
                    preview = { at -> SeekFrame(at, durationMs) { episodeHoverCardFrame(looker, (it * durationMs).toLong()) } })
            }
        }

        // Title + artist under the video, with the episode save toggle on the right. Marquee (scroll) when too long.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight leaves just enough width for the save toggle, so long text is clipped and
            // scrolled.
            Column(modifier = Modifier.weight(1f)) {
                // softWrap = false with Clip keeps the title on one unbroken line, so basicMarquee
                // scrolls it instead of ellipsizing. It repeats without end, waiting 1.5 s before
                // each pass.
                Text(
                    song.title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = K.ink,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Clip,
                    modifier = Modifier.basicMarquee(iterations = Int.MAX_VALUE, repeatDelayMillis = 1_500, initialDelayMillis = 1_500, velocity = 40.dp),
                )
                // Same scrolling setup as the title, with smaller type.
                Text(
                    song.artist,
                    fontSize = 13.sp,
                    color = K.ink3,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Clip,
                    modifier = Modifier.basicMarquee(iterations = Int.MAX_VALUE, repeatDelayMillis = 1_500, initialDelayMillis = 1_500, velocity = 40.dp),
                )
            }
            // The click sends the opposite of the isSaved value from this composition. The
            // Podcasts.saved flow then recomposes the icon and label.
            if (episode != null) {
                Glyph(
                    icon = if (isSaved) Icons.Rounded.CheckCircle else Icons.Rounded.AddCircleOutline,
                    label = if (isSaved) "Remove from Your Episodes" else "Add to Your Episodes",
                    active = isSaved,
                    size = 28.dp,
                    box = 38.dp,
                    onClick = { Podcasts.setSaved(episode, !isSaved) },
                )
            }
        }
    }
}
