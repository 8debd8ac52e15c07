/*
 * Builds the desktop window's content: an optional title strip, a row holding the sidebar, the
 * main panel and an optional side panel, and a fixed-height player bar, with the full-screen
 * player and floating hosts drawn over it afterwards. Sidebar and panel widths and the collapse
 * flags are read from DesktopPrefs flows, and each ResizeGap writes back through DesktopPrefs, so
 * a drag recomposes with the new width. Remote playback from KlangConnect decides whether the side
 * panel may appear with no local song, and which song the full-screen player shows.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.drameto.data.connect.KlangConnect
import com.drameto.data.model.Song
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.DesktopWindow
import com.drameto.desktop.LocalLyricsClock
import com.drameto.desktop.SidePanel

/**
 * Width of the side-panel box when it is collapsed: a narrow strip that holds the expand chevron;
 * the collapsed content is still handed the full paW separately.
 */
private val COLLAPSED_PANEL = 40.dp

/**
 * The window content: title strip, sidebar, main panel, side panel and player bar,
 * followed by the full-screen player and the floating hosts.
 */
@Composable
internal fun BoxScope.klangShellContent(
    song: Song?,
    search: FocusRequester,
    nav: Nav,
    panelDelegate: State<SidePanel?>,
) {
    // Reading through the delegate makes this composable recompose whenever the selected side
    // panel changes.
    val panel by panelDelegate
    val g = K.gap

    // ─────────── the window frame: strip · sidebar · (resize) · main · panel ─
    Column(
        Modifier
            .fillMaxSize()
            .padding(start = g, top = if (DesktopWindow.drawsFrame) 0.dp else g, end = g, bottom = g),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // When the app draws its own frame, the title strip sits at the top and the top padding
        // above is 0 instead of the gap.
        if (DesktopWindow.drawsFrame) TitleStrip()

        // weight(1f) gives this row all the height left after the title strip, the spacer and the
        // player bar.
        Row(
            Modifier
                .weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            val sbW by DesktopPrefs.sidebarWidth.collectAsState()
            val paW by DesktopPrefs.panelWidth.collectAsState()
            val folded by DesktopPrefs.sidebarCollapsed.collectAsState()
            // Folded, the sidebar is a fixed 72dp and its gap is given 72f instead of sbW; dragging
            // that gap unfolds the sidebar when the drag ends.
            if (folded) {
                CollapsedSidebar(Modifier.width(72.dp).fillMaxHeight())
                ResizeGap(72f, 1f, 72f, ::expandSidebarWhenDone)
            } else {
                Sidebar(Modifier.width(sbW.dp).fillMaxHeight())
                ResizeGap(sbW, 1f, DesktopPrefs.SIDEBAR_DEFAULT, DesktopPrefs::onSidebarResized)
            }

            // ─── main: the ink panel ──────────────────────────────────────
            Column(
                Modifier
                    .weight(1f).fillMaxHeight()
                    .clip(RoundedCornerShape(K.corner))
                    .background(K.panel),
            ) {
                TopBar(search)
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // content tinted ink
                    CompositionLocalProvider(LocalContentColor provides K.ink) {
                        MainContentHost()
                    }
                    // A themed scrollbar for the open page's list, if it registered one
                    val listed by PageHead.list.collectAsState()
                    val open by nav.page.collectAsState()
                    // The scrollbar is drawn only when the registered list belongs to the open
                    // page; for example, a pair registered by another page while nav shows a
                    // different one yields nothing, so a stale list is never scrolled.
                    listed
                        ?.takeIf { it.first == open }
                        ?.second?.let { scroller ->
                            val sbAdapter = rememberScrollbarAdapter(scroller)
                            VerticalScrollbar(
                                adapter = sbAdapter,
                                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                                    .padding(horizontal = 2.dp, vertical = 4.dp),
                                style = ScrollbarStyle(
                                    minimalHeight = 48.dp, thickness = 8.dp,
                                    shape = RoundedCornerShape(4.dp),
                                    hoverDurationMillis = 250,
                                    unhoverColor = K.ink.copy(alpha = 0.16f),
                                    hoverColor = K.ink.copy(alpha = 0.40f),
                                ),
                            )
                        }
                }
            }

            // ─── side panel ───────────────────────────────────────────────
            val elsewhereSong = KlangConnect.playingElsewhere.collectAsState().value?.state?.song
            // The side panel needs a selected panel plus either a local song, a song playing
            // elsewhere, or one of TOGETHER or CONNECT, which show even with nothing playing.
            if (panel != null && (song != null || elsewhereSong != null
                    || panel == SidePanel.TOGETHER || panel == SidePanel.CONNECT)) {
                // Only the NOW panel honours the collapsed preference; every other panel is always
                // shown expanded.
                val collapsed = if (panel == SidePanel.NOW) {
                    DesktopPrefs.panelCollapsed.collectAsState().value
                } else {
                    false
                }
                if (collapsed) {
                    Spacer(Modifier.width(K.gap))
                    Box(
                        Modifier
                            .width(COLLAPSED_PANEL).fillMaxHeight()
                            .clip(RoundedCornerShape(K.corner))
                            .background(K.panel),
                    ) {
                        // The collapsed view gets the stored panel width and a callback that
                        // clears the collapsed flag, and it wraps the same RightPanelSlot as the
                        // expanded view.
                        CollapsedNowPlaying(paW.dp, { DesktopPrefs.setPanelCollapsed(false) }) {
                            RightPanelSlot(panel!!)
                        }
                    }
                } else {
                    // This gap sits to the left of the panel and passes -1f where the sidebar's
                    // gap passes 1f.
                    ResizeGap(paW, -1f, DesktopPrefs.PANEL_DEFAULT, DesktopPrefs::onPanelResized)
                    Box(
                        Modifier
                            .width(paW.dp).fillMaxHeight()
                            .clip(RoundedCornerShape(K.corner))
                            .background(K.panel),
                    ) {
                        RightPanelSlot(panel!!)
                    }
                }
            }
        }

        Spacer(Modifier.height(K.gap))
        // Floating hosts below are offset by this same K.playerBar height so they stay clear of
        // the bar.
        Box(Modifier.height(K.playerBar).fillMaxWidth()) { PlayerBar() }
    }

    // ─────────── full-screen player, local or for a remote device
    val full by FullScreen.open.collectAsState()
    // This reads the same remote state the side panel uses.
    val remote = KlangConnect.playingElsewhere.collectAsState().value
    // The remote song is converted to a Song whose thumbnailUrl is replaced by what remoteArt
    // returns for the remote URL.
    val remoteSong = remote?.state?.song?.let { it.toSong().copy(thumbnailUrl = remoteArt(it.thumbnailUrl)) }
    // Remote playback is checked first, so while a song plays elsewhere the full-screen player
    // shows it even when a local song exists.
    if (full && remote != null && remoteSong != null) {
        // The lyrics clock is remembered per remote.id, so switching to another device builds a
        // new clock.
        val clock = remember(remote.id) { remoteLyricsClock(remote.id) }
        CompositionLocalProvider(LocalLyricsClock provides clock) {
            FullScreenPlayer(remoteSong, remote)
        }
    } else if (full && song != null) {
        FullScreenPlayer(song)
    }

    // These hosts are emitted after the Column, so they are drawn on top of the window frame.
    SongMenuHost()
    DragSongsLabel()
    // The Up Next card sits in the bottom-right corner, 16dp above the player bar.
    UpNextCard(Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = K.playerBar + 16.dp))
    LyricShareHost()
    ToastHost(Modifier.align(Alignment.BottomCenter).padding(bottom = K.playerBar + 20.dp))
    RefusedSongDialog()
}
