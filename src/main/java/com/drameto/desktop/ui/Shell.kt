/*
 * Lays out the desktop window: a top bar, then a column holding the now-playing strip, the tabs,
 * the routed screen and the player bar, with a right-hand panel slot beside that column and a
 * seekable waveform along the bottom. Toasts sit over the whole layout. The open panel comes from
 * DesktopPrefs and the song from Player's queue and index, all read as state so the layout
 * recomposes when they change. RightPanelSlot picks what the panel shows, and hands off to
 * rightPanelRemote while another Connect device is playing.
 */
package com.drameto.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.drameto.data.connect.ConnectDevice
import com.drameto.data.connect.KlangConnect
import com.drameto.data.model.Song
import com.drameto.data.together.Together
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.DesktopTheme
import com.drameto.desktop.LocalLyricsClock
import com.drameto.desktop.Player
import com.drameto.desktop.SidePanel

/** Width of a collapsed side panel. */
private val COLLAPSED_PANEL = 40.dp

/**
 * song is null whenever the queue is empty or the index falls outside it, and much of the layout
 * keys off that null.
 */
@Composable
fun KlangShell(nav: Nav = remember { Nav() }) {
    // A single focus requester is handed to both the top bar and the routed screen, so both act on
    // the same focus target.
    val search = remember { FocusRequester() }
    val panel by DesktopPrefs.panel.collectAsState()
    val queue by Player.queue.collectAsState()
    val index by Player.index.collectAsState()
    val song = queue.getOrNull(index)
    // Watches for playback errors for as long as the shell is up.
    LaunchedEffect(Unit) { PlayErrors.watch() }
    // The shell listens to the Together notices the whole time the app is up,
    // not only while a panel is on screen.
    LaunchedEffect(Unit) { Together.notices.collect(NoticeCollector) }
    val colors = rememberKlangColors()
    // The palette is applied on every recomposition, before any child reads it.
    KlangTheme.apply(colors)
    DesktopTheme {
        Box(Modifier.fillMaxSize().background(colors.bg)) {
            Column(Modifier.fillMaxSize()) {
                TopBar(nav, search, onStats = { nav.goTo(Screen.STATS) })
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    // showPanel is true only for a NOW panel that is not detachable. Any detachable
                    // panel gets the narrow COLLAPSED_PANEL width, while every other open panel,
                    // showPanel included, gets RightPanel. For example, an open LYRICS panel that
                    // isn't detachable takes RightPanel, and NOW with no song takes 0.dp.
                    val showPanel = panel == SidePanel.NOW && panel?.detachable != true
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        // The strip and the player bar collapse to nothing
                        // while no song is loaded.
                        val room by animateFloatAsState(if (song != null) 1f else 0f)
                        // Heights scale with room, so halfway through the animation (room 0.5) the
                        // strip is half of RoomStrip tall. clipToBounds keeps its content from
                        // drawing past that shrinking height.
                        NowPlayingStrip(
                            modifier = Modifier.fillMaxWidth()
                                .height(RoomStrip * room)
                                .clipToBounds(),
                            song = song,
                            onOpenRoom = { DesktopPrefs.openPanel(SidePanel.TOGETHER) },
                        )
                        TabBar(nav, song)
                        Box(Modifier.weight(1f).fillMaxSize()) {
                            nav.Render(search)
                        }
                        PlayerBar(
                            onHero = { DesktopPrefs.openPanel(SidePanel.NOW) },
                            onLyrics = { DesktopPrefs.openPanel(SidePanel.LYRICS) },
                            onQueue = { DesktopPrefs.openPanel(SidePanel.QUEUE) },
                            onConnect = { DesktopPrefs.openPanel(SidePanel.CONNECT) },
                            modifier = Modifier.height(PlayerHeight * room),
                        )
                    }
                    // A panel that has nothing to show animates its width and
                    // the cut to zero together.
                    val slotWidth by animateDpAsState(
                        if (panel == null || (panel == SidePanel.NOW && song == null)) 0.dp
                        else if (panel?.detachable == true) COLLAPSED_PANEL else RightPanel,
                    )
                    // The cut uses the same emptiness test as the slot width, so both reach 0.dp
                    // together.
                    val cut by animateDpAsState(
                        if (panel == null || (panel == SidePanel.NOW && song == null)) 0.dp
                        else COLLAPSED_PANEL,
                    )
                    CornerCut(cut = cut, neighborWidth = slotWidth) {
                        AnimatedVisibility(panel != null, enter = fadeIn(), exit = fadeOut()) {
                            panel?.let { RightPanelSlot(it) }
                        }
                    }
                }
                // The progress state is collected only while a song is loaded, so the waveform
                // redraws as playback moves.
                if (song != null) {
                    Waveform(
                        amps = LocalWaveforms.current[song.id],
                        progress = Player.progress.collectAsState().value,
                        modifier = Modifier.fillMaxWidth().height(WaveformHeight)
                            .pointerInput(song.id) {
                                // pointerInput is keyed on song.id, so the tap handler restarts
                                // for each new song. The tap's x maps to a fraction of the
                                // duration: a tap at x = 300 on a 1200 px bar seeks to 0.25 ×
                                // duration.
                                detectTapGestures { offset ->
                                    // A guest in a room never seeks.
                                    if (Together.membership.value.role != Together.Role.GUEST) {
                                        Player.seek(
                                            (offset.x / size.width).coerceIn(0f, 1f) * Player.duration.value,
                                        )
                                    }
                                }
                            },
                    )
                }
            }
            // Toasts come after the column inside the same Box, so they draw above it.
            Toasts()
        }
    }
}

/**
 * The right-hand slot while another device is playing: the same panels, fed
 * by that device's song.
 */
@Composable
private fun rightPanelRemote(panel: SidePanel, song: Song, device: ConnectDevice) {
    // Only NOW receives the device. LyricsPanel follows it through the clock that RightPanelSlot
    // provides.
    when (panel) {
        SidePanel.NOW -> NowPlayingPanel(song, remote = device)
        SidePanel.LYRICS -> LyricsPanel(song)
        SidePanel.CONNECT -> ConnectPanel()
        // Together and the queue belong to this device's own playback.
        SidePanel.TOGETHER -> Unit
        SidePanel.QUEUE -> Unit
    }
}
