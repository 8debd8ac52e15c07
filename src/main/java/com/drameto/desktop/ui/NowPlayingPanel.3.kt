/*
 * Draws the now-playing side panel for a track, either playing locally or being controlled on a
 * remote device. Podcast episodes go to the episode screen instead. Songs get the shared NpContent
 * card, fed with callbacks that navigate the app and then close now-playing. The panel's measured
 * width decides whether lyrics show as a separate card, using colours from lyricCardColours. Card
 * is a generic raised container used elsewhere in the UI.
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

/** The Now-playing right PANEL: the shared [NpContent] at full size in a
 *  fixed column, wrapped in a [BoxWithConstraints] so the layout is driven
 *  by the panel's own measured width.
 *  Takes [song] directly so it can render without reading the player state.
 *  `remote != null` hands the card over to controlling that device — the
 *  sleep/overflow controls switch off since they'd act on this machine. */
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
    // Stacked vs side-by-side from the panel's OWN width.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // A fixed breakpoint: for example, a 700dp-wide panel is narrow, so lyrics render as a
        // card in theme colours, while a 900dp panel passes null colours and inline lyrics.
        val narrowPortrait = maxWidth < 760.dp
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            NpContent(
                song, remote, NpLayout.Panel,
                liked = liked,
                onBack = { nav.setNowPlaying(false) },
                onToggleLike = { toggleLike(song) },
                onArtist = {
                    song.mainArtistBrowseId?.let { id ->
                        nav.go(Page.ArtistDetail(id, song.mainArtistName ?: song.artist))
                        // Now-playing is closed only after navigating, so the artist page is
                        // revealed underneath; a song without an artist browse id makes the tap do
                        // nothing.
                        nav.setNowPlaying(false)
                    }
                },
                onAlbum = {
                    song.albumId?.let { id ->
                        nav.go(Page.AlbumDetail(id, song.album))
                        // Same pattern as the artist link; a missing album id leaves the click
                        // inert.
                        nav.setNowPlaying(false)
                    }
                },
                onQueue = { nav.setQueueOpen(true) },
                showFeedback = false,
                showEq = false,
                showSleep = remote == null,
                showMenu = remote == null,
                queueSize = when {
                    // The remote branch must come first; ctx is forced to null whenever remote is
                    // set, so the later branches would otherwise show the local count.
                    remote != null -> remote.state.queue.size
                    // Podcast contexts fall back to the live queue count.
                    ctx != null && !Podcasts.isEpisode(ctx.item.videoId) -> ctx.items.size
                    else -> PlayQueue.songs.collectAsState().value.size // live up-next count
                },
                surface = if (remote != null) SurfaceStyle.Square else SurfaceStyle.RoundedClip,
                lyricsCardColours = if (narrowPortrait) lyricCardColours(fromCover = false, K) else null,
                lyricsAsCard = narrowPortrait,
            )
        }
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
