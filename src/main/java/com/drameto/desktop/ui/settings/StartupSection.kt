/*
 * Renders the desktop settings card and sends each switch to its backing store. The startup
 * switches go through change, which writes to StartWithWindows first and only then updates the
 * local state. The tray, title bar and media switches write to DesktopPrefs or WindowsFrame and
 * redraw from the flows collected here. A failed startup write leaves the switches as they were
 * and shows the error in a note under the card.
 */
package com.drameto.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.StartWithWindows
import com.drameto.desktop.WindowsFrame
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.MiniPlayer

/**
 * Desktop settings: opening with Windows, closing to the tray, the title bar,
 * the mini player and media controls.
 */
@Composable
fun StartupSection() {
    // Read once and remembered; null means only an explanatory row with no control is shown for
    // startup.
    val exe = remember { StartWithWindows.installedExe }
    // Read once; with no exe, or if reading throws, both startup switches start off through
    // State(false, false).
    val state =
        remember { mutableStateOf(exe?.let { runCatching { StartWithWindows.state(it) }.getOrNull() } ?: StartWithWindows.State(false, false)) }
    // Last startup failure message; null hides the note, and each successful write resets it to
    // null.
    val problem = remember { mutableStateOf<String?>(null) }
    val closeToTray by DesktopPrefs.closeToTray.collectAsState()
    // Media keys and the Windows media overlay.
    val media by DesktopPrefs.mediaControls.collectAsState()

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SettingsCard {
            if (exe == null) {
                SettingRow(
                    title = "Open Klang with Windows",
                    description = "Only the installed Klang can open with Windows; this copy runs from a build.",
                    showDivider = true,
                    control = {},
                )
            } else {
                SwitchRow(
                    title = "Open Klang with Windows",
                    desc = "Klang opens when you sign in to Windows",
                    on = state.value.on,
                    first = true,
                ) { change(exe, state, problem, state.value.copy(on = it)) }
                // Start minimized shows only while startup is on, but turning startup off still
                // carries the old minimized value into the next set call.
                if (state.value.on) {
                    SwitchRow(
                        title = "Start minimized",
                        desc = "Opens minimized in the taskbar",
                        on = state.value.minimized,
                    ) { change(exe, state, problem, state.value.copy(minimized = it)) }
                }
            }

            SwitchRow(
                title = "Closing the window keeps Klang playing",
                desc = "Klang stays in the tray next to the clock. Quit it from the tray icon’s menu.",
                on = closeToTray,
            ) { DesktopPrefs.setCloseToTray(it) }

            // Klang's own title bar is only offered on Windows.
            if (WindowsFrame.isWindows) {
                // When ownFrame differs from WindowsFrame.drawn, the description says the choice
                // waits for the next launch.
                val ownFrame by WindowsFrame.ownFrame.collectAsState()
                SwitchRow(
                    title = "Klang's own title bar",
                    desc = if (ownFrame == WindowsFrame.drawn) {
                        "The bar at the top of the window in Klang's colours, in place of Windows' white or grey one"
                    } else {
                        "Takes effect the next time Klang opens"
                    },
                    on = ownFrame,
                ) { WindowsFrame.setOwnFrame(it) }
            }

            ButtonRow(
                title = "Mini player",
                desc = "A small window that stays on top",
                label = "Open",
            ) { MiniPlayer.show() }

            SwitchRow(
                title = "Media keys and the Windows media overlay",
                desc = "Play, pause and skip from the keyboard and the volume flyout",
                on = media,
            ) { DesktopPrefs.setMediaControls(it) }
        }

        // Sits outside SettingsCard, so the error appears under the whole card.
        problem.value?.let { Note(it, K.coral) }
    }
}

/**
 * Writes the requested startup state and keeps the switches in step with what was actually saved.
 */
private fun change(
    exe: String?,
    state: MutableState<StartWithWindows.State>,
    problem: MutableState<String?>,
    next: StartWithWindows.State,
) {
    // The parameter is nullable, so a null exe returns here with nothing written and no state
    // changed.
    exe ?: return
    try {
        StartWithWindows.set(exe, next.on, next.minimized)
        // Runs only after set returns without throwing, so a failed write leaves the switch where
        // it was.
        state.value = next
        problem.value = null
    } catch (e: Throwable) {
        // Show the failure rather than a switch that quietly stopped working.
        problem.value = e.message ?: "Windows didn't save the startup setting"
    }
}
