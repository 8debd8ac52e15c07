/*
 * Builds the lyrics part of the settings screen and a dialog for picking and ordering lyrics
 * sources. Each control reads current values from the AppSettings ui and lyrics flows through
 * collectAsState. It writes back by passing a copy-transform to updateUi or updateLyrics, so the
 * screen redraws from the new flow value instead of keeping its own copy. The dialog is shown
 * while a remembered local flag is true, and every change it makes rewrites the ordered list in
 * the lyrics settings.
 */
package com.drameto.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.ui.Glyph
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.KlangDialog
import com.drameto.desktop.ui.TextButton

/** Lyrics settings: syncing, text size, glow, blur, romanization and the sources dialog. */
@Composable
fun LyricsSection() {
    val ui by AppSettings.ui.collectAsState()
    // Only this composition holds this flag, and the dialog's onClose sets it back to false.
    var sources by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SettingsCard {
            SwitchRow("Synced lyrics", "Light the line being sung and follow along",
                ui.syncedLyrics, true) { v -> AppSettings.updateUi { it.copy(syncedLyrics = v) } }
            // The stored value is a raw scale, so it is mapped to a LyricsSize entry for display,
            // and picking an entry writes that entry's scale back.
            val size = LyricsSize.of(ui.lyricsTextScale)
            ValueRow("Lyrics text size", null, value = size, values = LyricsSize.entries,
                label = { it.label }) { s -> AppSettings.updateUi { it.copy(lyricsTextScale = s.scale) } }
            SwitchRow("Glow on the sung line", "A soft light around the line being sung",
                ui.lyricsGlow) { v -> AppSettings.updateUi { it.copy(lyricsGlow = v) } }
            SwitchRow("Blur unfocused lyrics", "Soften the lines that aren't being sung",
                ui.blurLyrics) { v -> AppSettings.updateUi { it.copy(blurLyrics = v) } }
            val lyricSettings by AppSettings.lyrics.collectAsState()
            SwitchRow("Romanization", "For Japanese, Korean, Chinese and more",
                lyricSettings.romanize) { v -> AppSettings.updateLyrics { it.copy(romanize = v) } }
            ButtonRow("Lyrics sources", "Asked all at once, chosen between in this order",
                "Choose") { sources = true }
        }
    }

    if (sources) LyricsSourcesDialog(onClose = { sources = false })
}

/** Dialog to enable and reorder the lyrics sources. */
@Composable
private fun LyricsSourcesDialog(onClose: () -> Unit) {
    val lyrics by AppSettings.lyrics.collectAsState()
    val order = lyrics.ordered
    // The list is read from the l passed into the update rather than from the captured order, so a
    // move always applies to the latest list. For example, with [A, B, C], move(2, -1) gives to =
    // 1, removeAt(2) takes C out, and add(1, C) yields [A, C, B]. coerceIn keeps the target inside
    // the list's indices, so move(0, -1) gives to = 0 and nothing changes.
    fun move(i: Int, by: Int) = AppSettings.updateLyrics { l ->
        val o = l.ordered.toMutableList()
        val to = (i + by).coerceIn(o.indices)
        o.add(to, o.removeAt(i))
        l.copy(sources = o)
    }
    KlangDialog(
        onDismiss = onClose,
        confirm = { TextButton(onClose) { Text("Close") } },
        title = { Text("Lyrics sources") },
        content = {
            Column(modifier = Modifier.widthIn(min = 520.dp)) {
                SettingsCard {
                    order.forEachIndexed { i, entry ->
                        SettingRow(entry.source.label, entry.source.summary, i == 0) {
                            Glyph(Icons.Rounded.KeyboardArrowUp, "Move up", size = 18.dp,
                                enabled = i > 0) { move(i, -1) }
                            Glyph(Icons.Rounded.KeyboardArrowDown, "Move down", size = 18.dp,
                                enabled = i < order.lastIndex) { move(i, 1) }
                            KSwitch(entry.enabled, "Use ${entry.source.label}") { v ->
                                AppSettings.updateLyrics { l ->
                                    l.copy(sources = l.ordered.map {
                                        // Entries are matched by source rather than index, so the
                                        // switch flips the right entry even if the order changed
                                        // after this row was drawn.
                                        if (it.source == entry.source) it.copy(enabled = v) else it
                                    })
                                }
                            }
                        }
                    }
                }
            }
        },
        containerColor = K.menu,
    )
}
