/*
 * Shows the About panel of the settings screen, with update controls, links and a licences dialog.
 * It collects the app's UI settings and the updater's available release as Compose state, and
 * shows either an install row with download progress or a check-for-updates row. Local state holds
 * the busy flag, the last message, the download fraction and whether the dialog is open. Update
 * calls run in the composable's coroutine scope and write their results back into that state. The
 * note under the card shows any message, and a flag opens the dialog that lists LICENCES.
 */
package com.drameto.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drameto.data.KlangLinks
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.DesktopUpdater
import com.drameto.desktop.appContext
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.KlangDialog
import com.drameto.desktop.ui.TextButton

import java.awt.Desktop
import java.net.URI

import kotlinx.coroutines.launch

@Composable
fun AboutSection() {
    // collectAsState recomposes the section whenever the settings flow emits, so the switch below
    // always reflects the stored value.
    val ui by AppSettings.ui.collectAsState()
    // While this holds a release, the card shows the install row; while it is null, it shows the
    // check row.
    val found by DesktopUpdater.available.collectAsState()
    // busy is true only while a manual check runs; progress is null when no download is under way,
    // and otherwise a fraction from 0 to 1.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableStateOf<Float?>(null) }
    var licences by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // runCatching swallows any failure from URI parsing or from opening the browser, so a link
    // that can't open does nothing visible.
    fun open(url: String) = runCatching { Desktop.getDesktop().browse(URI(url)) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SettingsCard {
            // Copying to a local val lets the null check smart-cast it, which a delegated property
            // can't do.
            val release = found
            if (release != null) {
                // An update is waiting: offer it in place.
                ButtonRow(
                    title = "Klang for Windows",
                    caption = "Klang ${release.version} is ready to install",
                    action = progress?.let { "Downloading… ${(it * 100).toInt()}%" } ?: "Install",
                    primary = true,
                ) {
                    // A non-null progress means a download is already running, so repeated clicks
                    // never start a second one.
                    if (progress != null) return@ButtonRow
                    // Setting progress to 0 before launching switches the label to "Downloading…
                    // 0%" at once, and the guard above holds before the first callback.
                    progress = 0f
                    scope.launch {
                        runCatching {
                            // Each callback updates the label, truncating toward zero: 0.426 gives
                            // 42%, and 0.999 gives 99%.
                            DesktopUpdater.downloadAndInstall(release) { progress = it }
                        }.onFailure {
                            // Resetting progress on failure brings back the Install label so the
                            // user can retry; on success progress is left as it was.
                            message = it.message ?: "The update didn't download"
                            progress = null
                        }
                    }
                }
            } else {
                ButtonRow(
                    title = "Klang for Windows",
                    caption = "Made by Sam Example · www.maker.example",
                    action = if (busy) "Checking…" else "Check for updates",
                    primary = true,
                ) {
                    // busy blocks overlapping checks, and clearing message removes the note from
                    // the previous attempt.
                    if (busy) return@ButtonRow
                    busy = true
                    message = null
                    scope.launch {
                        // A null result means no newer version, which gives the latest-version
                        // note; a non-null result sets no message; a failure shows the exception
                        // text or a fallback.
                        message = runCatching { DesktopUpdater.check(manual = true) }
                            .fold(
                                onSuccess = { if (it == null) "You have the latest version." else null },
                                onFailure = { it.message ?: "Couldn't check" },
                            )
                        // Reached after either outcome, because runCatching does not rethrow the
                        // failure.
                        busy = false
                    }
                }
            }
            // The switch writes through updateUi by copying the current UI settings with one field
            // changed, and the collected flow then redraws it.
            SwitchRow(
                title = "Update automatically",
                caption = "Checks Klang's update server once a day and offers to install a new version",
                checked = ui.checkForUpdates,
            ) { on -> AppSettings.updateUi { it.copy(checkForUpdates = on) } }
            // Shown only when a website URL is configured.
            KlangLinks.WEBSITE_URL?.let { site ->
                ButtonRow(
                    title = "Klang website",
                    caption = site.removePrefix("https://").removeSuffix("/"),
                    action = "Open",
                ) { open(site) }
            }
            // The page URL is built from the same version text that the note at the bottom shows.
            ButtonRow(
                title = "Source code",
                caption = "Klang is free software, under the GPL",
                action = "Open",
            ) { open(KlangLinks.sourcePageUrl("1.6.28")) }
            ButtonRow(
                title = "Licences",
                caption = null,
                action = "Show",
            ) { licences = true }
        }
        // Result of the last update check or download, if any; cleared when
        // the next check starts.
        message?.let { Note(it, K.ink2) }
        // The folder shown is the parent of appContext.filesDir, given as an absolute path.
        Note("Klang 1.6.28. Settings and your library on this PC are kept in ${appContext.filesDir.parentFile.absolutePath}.")
    }

    // The dialog sits outside the Column and is shown while the flag is true; both dismissing it
    // and pressing Close clear the flag.
    if (licences) {
        KlangDialog(
            onDismiss = { licences = false },
            containerColor = K.menu,
            titleContentColor = K.ink,
            textContentColor = K.ink2,
            confirmButton = { TextButton(onClick = { licences = false }) { Text("Close") } },
            title = { Text("Licences") },
            text = {
                // What this copy is made of, and the licence each part comes
                // under.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "Klang is free software, under the GNU GPL. Here is what it is " +
                            "made of, and under what licence each part comes:",
                    )
                    // A fixed 240 dp height with vertical scrolling keeps a long list from
                    // stretching the dialog.
                    Column(Modifier.height(240.dp).verticalScroll(rememberScrollState())) {
                        // Each Pair is destructured into the part's name and its licence text.
                        LICENCES.forEach { (part, licence) ->
                            Row(Modifier.fillMaxWidth()) {
                                // weight(1f) gives the name all the width the licence text doesn't
                                // take, which keeps the licence text at the row's right edge.
                                Text(part, Modifier.weight(1f))
                                Text(licence, color = K.ink2)
                            }
                            Spacer(Modifier.height(4.dp))
                        }
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Klang isn't made by, approved by, or affiliated with YouTube or " +
                                "Google, and doesn't use any of their APIs.",
                            color = K.ink2,
                        )
                    }
                }
            },
        )
    }
}

/** What this copy is built from, and the licence each part ships under. */
val LICENCES = listOf(
    "Kotlin, kotlinx.coroutines, kotlinx.serialization" to "Apache License 2.0",
    "Compose Multiplatform (JetBrains)" to "Apache License 2.0",
    "Material 3 for Compose" to "Apache License 2.0",
    "OkHttp" to "Apache License 2.0",
    "Coil" to "Apache License 2.0",
    "material-kolor" to "MIT License",
    "Haze" to "Apache License 2.0",
    "NewPipe Extractor" to "GNU General Public License v3.0",
    "JavaCV and the FFmpeg presets (Bytedeco)" to "Apache License 2.0 / GPL v2 (FFmpeg)",
    "FFmpeg" to "GNU Lesser General Public License v2.1 or later",
    "jFLAC" to "Apache License 2.0",
    "JNA" to "Apache License 2.0 / LGPL 2.1",
    "GraalJS (JavaScript for YouTube's player)" to "Universal Permissive License",
)
