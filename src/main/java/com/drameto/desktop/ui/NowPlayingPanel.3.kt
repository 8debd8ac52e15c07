/*
 * Draws the now-playing side panel for a track, either playing locally or being controlled on a
 * remote device. Podcast episodes go to the episode screen instead. Songs get NowPlayingPanelContent
 * inside a BoxWithConstraints, so its cover area is sized by the panel's measured width and height.
 * lyricCardColours picks the lyric card palette. Card is a generic raised container used elsewhere
 * in the UI.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.model.Song
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.play.PlayQueue
import com.materialkolor.hct.Hct

/** The Now-playing right PANEL: [NowPlayingPanelContent] wrapped in a
 *  [BoxWithConstraints] so the layout is driven by the panel's own
 *  measured size.
 *  Takes [song] directly so it can render without reading the player state.
 *  `remote != null` shows that device's playback: its canvas state and its
 *  next-up card, with no local play context. */
@Composable
fun NowPlayingPanel(song: Song, remote: ConnectDevice? = null) {
    // Podcast episodes, played here or on the remote device, get the
    // episode screen; songs keep the music card below.
    if (Podcasts.isEpisode(song.videoId) || remote?.state?.episode != null) {
        // Returning early means none of the music-card state below is read or composed for
        // episodes.
        EpisodeNowPlaying(song, remote); return
    }
    val nav = LocalNav.current
    // While controlling a remote device the local play context is ignored.
    val ctx = PlayQueue.context.collectAsState().value.let { if (remote != null) null else it }
    // Read before the layout so the like state shown and the toggle callback both refer to the
    // same song.
    val liked = isLiked(song)
    // The panel's own constraints size the cover area of the consistent panel body.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        NowPlayingPanelContent(song, remote, ctx, liked, nav)
    }
}

/** One raised card with rounded corners and padding; its height follows
 *  its content. */
@Composable
fun Card(background: Color = K.raised, content: @Composable ColumnScope.() -> Unit) =
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
        content = content,
    )

fun lyricCardColours(fromCover: Boolean, c: KlangColors): LyricCardColours {
    // Non-cover cards reuse the theme's raised surface with its primary and tertiary ink for text.
    if (!fromCover) return LyricCardColours(c.raised, c.ink, c.ink3)
    val source = Hct.fromInt(c.accent.toArgb())
    // Keeps the accent's hue and chroma but fixes tone at 35 on HCT's 0–100 scale, a darker shade
    // that the white text and 60%-alpha white secondary text are set against.
    val container = Color(Hct.from(source.hue, source.chroma, 35.0).toInt())
    return LyricCardColours(
        container,
        Color.White,
        Color.White.copy(alpha = 0.6f),
    )
}
