/*
 * Renders the player settings card as four switch rows. Each row shows a value collected with
 * collectAsState and writes the toggled value back to where it came from. Three rows assign to
 * DesktopPrefs properties, and the fourth goes through AppSettings.updateUi, so a change from
 * either store recomposes the section.
 */
package com.drameto.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.DesktopPrefs

@Composable
fun PlayerSection() {
    val label by DesktopPrefs.qualityLabel.collectAsState()
    val seek by DesktopPrefs.seekLyrics.collectAsState()
    // The whole ui settings object is collected, so a change to any of its fields recomposes this
    // section, though only statsForNerds is read here.
    val ui by AppSettings.ui.collectAsState()

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SettingsCard {
            val canvas by DesktopPrefs.canvas.collectAsState()
            SwitchRow(
                "Animated covers and Canvas",
                "Moving covers from Spotify Canvas, when there is one",
                canvas, true,
            ) { DesktopPrefs.setCanvas(it) }

            SwitchRow(
                "Audio quality label",
                "Say in the player bar what's playing in what quality",
                label,
            ) { DesktopPrefs.setQualityLabel(it) }

            SwitchRow(
                "Lyric preview while seeking",
                "Over the seek bar, the line sung where you point",
                seek,
            ) { DesktopPrefs.setSeekLyrics(it) }

            // updateUi is given a copy of the current ui value with only statsForNerds replaced,
            // which leaves every other ui field as it was.
            SwitchRow(
                "Stats for nerds",
                "Codec, bitrate, sample rate, output and levels, in Now playing",
                ui.statsForNerds,
            ) { on -> AppSettings.updateUi { it.copy(statsForNerds = on) } }
        }
    }
}
