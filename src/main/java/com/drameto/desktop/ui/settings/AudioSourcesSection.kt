/*
 * The audio sources settings: whether lossless copies are looked for at all, JioSaavn as a
 * built-in source, and the user's own addon sources (each can be switched off, moved up or down
 * in the order they are asked, or removed), plus a form that adds one by its address through
 * addSource. Everything is stored by Addons; this page only shows its flows and calls its setters.
 */
package com.drameto.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drameto.desktop.Addons
import com.drameto.desktop.ui.DialogTextField
import com.drameto.desktop.ui.Glyph
import com.drameto.desktop.ui.Menus
import com.drameto.desktop.ui.PillButton
import kotlinx.coroutines.launch

/** Lossless on or off, JioSaavn, the added sources in the order they are asked, and adding one. */
@Composable
fun AudioSourcesSection() {
    val lossless by Addons.lossless.collectAsState()
    val jioSaavn by Addons.jioSaavn.collectAsState()
    val sources by Addons.sources.collectAsState()
    val status by Addons.status.collectAsState()
    // The add form's state, as addSource reads and writes it.
    val adding = remember { mutableStateOf(false) }
    val address = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SettingsCard {
            SwitchRow(
                "Lossless when a source has it",
                "Ask your sources for a lossless copy of each song before playing YouTube Music's",
                lossless, first = true,
            ) { Addons.setLossless(it) }
            SwitchRow("JioSaavn", "Look for songs on JioSaavn too", jioSaavn) { Addons.setJioSaavn(it) }
        }
        if (status.isNotBlank()) Note(status)

        Caption("Your sources")
        SettingsCard {
            // Sources are asked top to bottom; the arrows change that order.
            sources.forEachIndexed { i, s ->
                SettingRow(s.name, s.url, first = i == 0) {
                    Glyph(Icons.Rounded.KeyboardArrowUp, "Move up", size = 18.dp, enabled = i > 0) {
                        Addons.move(s.id, -1)
                    }
                    Glyph(Icons.Rounded.KeyboardArrowDown, "Move down", size = 18.dp, enabled = i < sources.lastIndex) {
                        Addons.move(s.id, 1)
                    }
                    KSwitch(s.enabled, "Use ${s.name}") { Addons.setEnabled(s.id, it) }
                    Glyph(Icons.Rounded.Close, "Remove ${s.name}", size = 18.dp) { Addons.remove(s.id) }
                }
            }
            if (!adding.value) {
                ButtonRow(
                    "Add a source", "Paste the address of a source's page or manifest",
                    "Add", first = sources.isEmpty(),
                ) { adding.value = true; problem.value = null }
            } else {
                Column(
                    Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    DialogTextField(
                        value = address.value,
                        onValueChange = { address.value = it; problem.value = null },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        placeholder = { Text("https://…") },
                        isError = problem.value != null,
                        supportingText = problem.value?.let { { Text(it, color = Menus.danger) } },
                        singleLine = true,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        CtaButton(if (busy.value) "Adding…" else "Add", enabled = !busy.value && address.value.isNotBlank()) {
                            busy.value = true
                            scope.launch { addSource(address, adding, problem, busy) }
                        }
                        PillButton("Cancel") { adding.value = false; address.value = ""; problem.value = null }
                    }
                }
            }
        }
    }
}
