/*
 * Holds composable content blocks as shared values: two empty blocks, a row of side-panel toggle
 * icons ending with the connect button, and mini player and full screen buttons. The toggle row
 * reads the open panel from DesktopPrefs as state, so it recomposes when that panel changes. The
 * Listen together icon also stays active while Together.room is non-null, even when another panel
 * is open.
 */
package com.drameto.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.drameto.data.together.Together
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.SidePanel

/**
 * These suppressions cover the backticked names containing dollar signs, which break the property
 * naming lint rules.
 */
@Suppress("ktlint:standard:property-naming", "ObjectPropertyName", "ktlint:standard:max-line-length")
internal object ComposableSingletonsConnectUi {
    /* Empty Composable */
    internal val `lambda$633053216`: @Composable () -> Unit = {}

    /* Empty Composable */
    internal val `lambda$710447469`: @Composable () -> Unit = {}

    // Side panel toggles followed by the connect button
    internal val panelToggles: @Composable () -> Unit = {
        val panel by DesktopPrefs.panel.collectAsState()

        // Closes the panel when it is already open, otherwise switches to it
        fun toggle(p: SidePanel) {
            // Compares against the panel captured at this composition; with QUEUE open, clicking
            // Queue closes it.
            if (panel == p) {
                DesktopPrefs.closePanel()
            } else {
                // The panel is one value, so clicking Lyrics while QUEUE is open switches straight
                // to LYRICS without closing first.
                DesktopPrefs.setPanel(p)
            }
        }

        Glyph(
            Icons.Rounded.Lyrics,
            "Lyrics",
            active = panel == SidePanel.LYRICS,
            onClick = { toggle(SidePanel.LYRICS) },
        )
        Glyph(
            Icons.AutoMirrored.Rounded.QueueMusic,
            "Queue",
            active = panel == SidePanel.QUEUE,
            onClick = { toggle(SidePanel.QUEUE) },
        )
        val inRoom = Together.room.collectAsState().value != null
        Glyph(
            Icons.Rounded.Groups,
            "Listen together",
            active = panel == SidePanel.TOGETHER || inRoom,
            onClick = { toggle(SidePanel.TOGETHER) },
        )
        KlangConnectButton()
    }

    // Mini player and full screen buttons
    internal val windowButtons: @Composable () -> Unit = {
        Glyph(
            Icons.Rounded.PictureInPictureAlt,
            "Mini player",
            onClick = { MiniPlayer.show() },
        )
        Glyph(
            Icons.Rounded.OpenInFull,
            "Full screen",
            onClick = { FullScreen.show() },
        )
    }
}
