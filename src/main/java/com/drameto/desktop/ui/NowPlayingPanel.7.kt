/*
 * Builds the expanded now-playing panel for one song: a tall cover area with the header, title,
 * artist links and like button laid over it, then a scrolling column of cards below. Its sizes
 * come from the BoxWithConstraints receiver's maxWidth and maxHeight. Remote device state decides
 * what the canvas is told about playback and which next-up card is shown. Liking writes through
 * LibraryStore, closing writes through DesktopPrefs, and the settings flow turns the stats card on
 * or off.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.data.connect.ConnectDevice
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.data.radio.Radio
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.play.PlayContext

@Composable
internal fun BoxWithConstraintsScope.NowPlayingPanelContent(
    song: Song, remote: ConnectDevice?, context: PlayContext?, liked: Boolean, nav: Nav,
) {
    // Tall enough for a 9:16 canvas at the panel's width, capped at the panel's height but never under 360dp.
    val canvasHeight = minOf(maxWidth * 16f / 9f, maxHeight).coerceAtLeast(360.dp)
    // For a 300dp by 800dp panel the cover is min(533.3, 800) = 533.3dp tall. At 180dp wide it
    // would be 320dp, raised to 360dp, so the whole column scrolls vertically.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Cover area: canvas video if available, else the cover.
        val canvas = rememberCanvasUrl(song, remote?.state?.durationMs)
        // Children draw in order, so the canvas is at the bottom, then the scrim, then the header
        // and the title row on top.
        Box(Modifier.fillMaxWidth().height(canvasHeight)) {
            // When remote is null the playing flag passed here is null, not false.
            CanvasOrCover(canvas, Modifier.fillMaxSize(), remote?.state?.playing) {
                canvasContent(song)
            }
            // Dark scrim for legibility.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
                0f to Color.Black.copy(alpha = .55f),
                .35f to Color.Black.copy(alpha = .25f),
                .7f to Color.Black.copy(alpha = .35f),
                1f to K.panel,
            )))
            Box(Modifier.align(Alignment.TopStart)) {
                // Closing sets the collapsed preference instead of local state. The unkeyed
                // remember keeps one lambda across recompositions.
                PanelHeader(context?.name ?: "Now playing",
                    onCollapse = remember { { DesktopPrefs.setPanelCollapsed(true) } })
            }
            // This row sits over the bottom of the cover, where the scrim fades into K.panel.
            Row(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(start = 16.dp, end = 8.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Title and artist links, each with its own right-click handler.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // This local nav hides the nav parameter inside this Column, so the artist
                    // handler below uses the composition-local value.
                    val nav = LocalNav.current
                    val scope = rememberCoroutineScope()
                    // Keyed on the song itself, not just its id.
                    val onTitleRight = remember(song) { { at: Offset -> onTitleRightClick(song, at) } }
                    TitleLink(song, K.ink, 22.sp, FontWeight.Bold, Modifier.onRightClick(onTitleRight), 2)
                    // The handler is rebuilt whenever the scope, the navigator or the song
                    // changes.
                    val onArtistRight = remember(scope, nav, song) { { at: Offset -> onArtistRightClick(scope, nav, song, at) } }
                    ArtistLinks(song, K.ink2,
                        modifier = Modifier.onRightClick(onArtistRight))
                }
                val heartIcon = if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder
                val heartLabel = if (liked) "Remove from Liked songs" else "Save to Liked songs"
                // Because the lambda is keyed on liked, it always writes the opposite of the shown
                // state: when liked is true it calls setLiked(song, false).
                val onLikeClick = remember(song, liked) { { LibraryStore.setLiked(song, !liked) } }
                Glyph(heartIcon, heartLabel, active = liked, onClick = onLikeClick)
                // The menu gets a one-song list.
                SongMenuButton(listOf(song))
            }
        }

        // This column has only horizontal padding, so its 16dp gaps set the spacing between the
        // cards.
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The context, clickable back to its page.
            contextLine(context)?.let { label ->
                val destination = context?.let { pageOf(it) }
                Text(label, color = K.ink3, fontSize = 13.sp,
                    // Off when there's no page, so there's no pointer cursor on text that can't be clicked.
                    modifier = Modifier.clickable(enabled = destination != null) { destination?.let(nav::open) },
                )
            }
            LyricPreview(song)
            // What's coming next: ask the remote device when there is one, else the local queue.
            if (remote != null) RemoteNextCard(remote) else NextInQueueCard()
            // Collecting the settings flow recomposes the panel when statsForNerds is toggled.
            val ui by AppSettings.ui.collectAsState()
            if (ui.statsForNerds) NerdStatsCard()
            // A radio station takes the place of the artist and credits cards.
            val station = remember(song.videoId) { Radio.station(song.videoId) }
            // The station lookup above runs again only when the song's videoId changes, not on
            // every recomposition.
            if (station != null) {
                StationCard(station)
            } else {
                AboutArtist(song)
                CreditsCard(song)
            }
            // With the 16dp gap before it, this leaves 24dp below the last card.
            Spacer(Modifier.height(8.dp))
        }
    }
}
