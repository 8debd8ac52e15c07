/*
 * Shows the appearance settings as one card of rows, with each value read from a DesktopPrefs flow
 * collected as Compose state. Each row writes a change through the matching DesktopPrefs setter,
 * and the new emission recomposes the section.
 */
package com.drameto.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import com.drameto.data.settings.ThemeMode
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.ui.KlangTheme

/** Theme, pure black, colour from artwork and accent colour settings. */
@Composable
fun AppearanceSection() {
    val mode by DesktopPrefs.themeMode.collectAsState()
    val pureBlack by DesktopPrefs.pureBlack.collectAsState()
    val fromArt by DesktopPrefs.colourFromArtwork.collectAsState()
    val fromCover by DesktopPrefs.accentFromCover.collectAsState()

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SettingsCard {
            // Options appear in the listed order, DARK, LIGHT, then SYSTEM, and each shows its
            // label; only this row asks for a divider.
            ValueRow(
                "Theme",
                subtitle = null,
                value = mode,
                options = listOf(ThemeMode.DARK, ThemeMode.LIGHT, ThemeMode.SYSTEM),
                label = { it.label },
                showDivider = true,
            ) { next ->
                DesktopPrefs.setThemeMode(next)
            }
            // Only meaningful on a dark palette — light mode has no black to trade away.
            if (KlangTheme.current.dark) {
                SwitchRow(
                    title = "Pure black",
                    subtitle = "Black background instead of dark grey",
                    checked = pureBlack,
                    onChange = DesktopPrefs::setPureBlack,
                )
            }
            // This switch is separate from the accent row below, which is set on its own.
            SwitchRow(
                title = "Colour from artwork",
                subtitle = "Album, playlist and artist pages take the colour of the cover",
                checked = fromArt,
                onChange = DesktopPrefs::setColourFromArtwork,
            )
            // The accent is a boolean shown as a two-choice row: false is shown as "Klang coral"
            // and true as "From the cover".
            ValueRow(
                title = "Accent colour",
                subtitle = null,
                value = fromCover,
                options = listOf(false, true),
                label = { if (it) "From the cover" else "Klang coral" },
                onValueChange = DesktopPrefs::setAccentFromCover,
            )
        }
    }
}
