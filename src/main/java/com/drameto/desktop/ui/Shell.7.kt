/*
 * Builds the desktop app's root view as a chain of composables, each wrapping the next. The chain
 * applies a Material color scheme made from KlangColors, turns off ripples, provides navigation
 * and page padding, then attaches window-wide key and pointer handlers before handing off to
 * KeyRoot and klangShellContent. The same Nav, FocusRequester, Song and panel state are passed down
 * every step unchanged. A separate helper picks the right-panel body from the selected SidePanel.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.dp

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.drameto.data.connect.KlangConnect
import com.drameto.desktop.LocalLyricsClock
import com.drameto.desktop.Player
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.model.Song
import com.drameto.desktop.SidePanel
import com.drameto.desktop.LocalPageBottom
import com.drameto.desktop.LocalPageTop

/** Mirrors the key root's focus into its own-focus state. */
internal fun setKeyRootFocus(ownFocus: MutableState<Boolean>, focused: FocusState) {
    // isFocused is true only when this node holds focus itself, so the flag turns false once focus
    // moves to a descendant.
    ownFocus.value = focused.isFocused
}

// ── The shell ───────────────────────────────────────────────────────────────────────────────

@Composable
internal fun themedShell(colors: KlangColors, nav: Nav, search: FocusRequester, song: Song?, panelDelegate: State<SidePanel?>) {
    val scheme: androidx.compose.material3.ColorScheme = shellScheme(colors)
    // Shapes and typography are passed through from the enclosing theme, so only the colors
    // change.
    MaterialTheme(
        colorScheme = scheme,
        shapes = MaterialTheme.shapes,
        typography = MaterialTheme.typography,
    ) {
        rippleFree(nav = nav, search = search, song = song, panelDelegate = panelDelegate)
    }
}

@Composable
private fun rippleFree(nav: Nav, search: FocusRequester, song: Song?, panelDelegate: State<SidePanel?>) {
    // Providing null turns off ripple feedback for all Material clickables below.
    CompositionLocalProvider(LocalRippleConfiguration provides null) {
        providedLocals(nav = nav, search = search, song = song, panelDelegate = panelDelegate)
    }
}

@Composable
private fun providedLocals(nav: Nav, search: FocusRequester, song: Song?, panelDelegate: State<SidePanel?>) {
    // Descendants reading these locals get no top inset and 24 dp of bottom space.
    CompositionLocalProvider(
        LocalNav provides nav,
        LocalPageTop provides 0.dp,
        LocalPageBottom provides 24.dp,
    ) {
        shellFrame(nav = nav, search = search, song = song, panelDelegate = panelDelegate)
    }
}

@Composable
private fun shellFrame(nav: Nav, search: FocusRequester, song: Song?, panelDelegate: State<SidePanel?>) {
    // Keyed on nav, so both handlers are rebuilt only when the nav instance changes.
    val onPreviewKey: (KeyEvent) -> Boolean = remember(nav) { KeyShortcutHandler(search, nav) }
    val pointer: PointerInputEventHandler = remember(nav) { SideButtonHandler(nav) }
    // Preview key events reach this handler before focused children, so it can consume shortcuts
    // by returning true first.
    val modifier: Modifier = Modifier
        .fillMaxSize()
        .background(color = K.window)
        .onPreviewKeyEvent(onPreviewKey)
        .pointerInput(Unit, pointer)
    // Playback keys reach KeyRoot's callback once no focused child, such as a text field, took them.
    KeyRoot(modifier, PlayerKeyFilter) {
        klangShellContent(song = song, search = search, nav = nav, panelDelegate = panelDelegate)
    }
}

/** Switches the right-panel body by the selected panel. */
@Composable
private fun rightPanelBody(panel: SidePanel, remoteSong: Song, device: ConnectDevice) {
    // The when is exhaustive over SidePanel, so adding a value requires a new branch here.
    when (panel) {
        SidePanel.NOW -> NowPlayingPanel(remoteSong, device)
        SidePanel.LYRICS -> LyricsPanel(remoteSong)
        SidePanel.QUEUE -> RemoteQueuePanel(device)
        SidePanel.TOGETHER -> TogetherPanel()
        SidePanel.CONNECT -> ConnectPanel()
    }
}

/** The single right-hand panel slot of the grid. */
@Composable
fun RightPanelSlot(panel: SidePanel) {
    // Together and Connect return before any song is read, so they show even with an empty queue
    // or while another device plays.
    if (panel == SidePanel.TOGETHER) {
        TogetherPanel()
        return
    }
    if (panel == SidePanel.CONNECT) {
        ConnectPanel()
        return
    }
    val queue by Player.queue.collectAsState()
    val index by Player.index.collectAsState()
    // While another device is playing, the panels show its song, with the
    // lyrics following that device's clock.
    val elsewhere by KlangConnect.playingElsewhere.collectAsState()
    val remoteSong = elsewhere?.state?.song?.toSong()?.let {
        it.copy(thumbnailUrl = remoteArt(it.thumbnailUrl))
    }
    if (remoteSong != null && elsewhere != null) {
        // elsewhere is a delegated state property and can't be smart-cast. The null check just
        // above is what makes !! hold.
        val remote = elsewhere!!
        // The clock is remembered per device id, so switching to another device builds a fresh
        // one. Lyrics then read that clock through LocalLyricsClock.
        val clock = remember(remote.id) { remoteLyricsClock(remote.id) }
        CompositionLocalProvider(LocalLyricsClock provides clock) {
            rightPanelBody(panel, remoteSong, remote)
        }
        return
    }
    // With neither a remote song nor a local one, the slot renders nothing.
    val song = queue.getOrNull(index) ?: return
    when (panel) {
        SidePanel.NOW -> NowPlayingPanel(song)
        SidePanel.LYRICS -> LyricsPanel(song)
        SidePanel.QUEUE -> QueuePanel()
        SidePanel.TOGETHER -> TogetherPanel()
        SidePanel.CONNECT -> ConnectPanel()
    }
}
