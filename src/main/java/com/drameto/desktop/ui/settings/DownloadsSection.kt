package com.drameto.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.data.download.DownloadedLists
import com.drameto.data.download.Downloads
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.downloads.DesktopDownloads
import com.drameto.desktop.ui.DialogTone
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.KlangDialog
import com.drameto.desktop.ui.TextButton
import com.drameto.desktop.ui.formatBytes

import java.io.File

import javax.swing.JFileChooser

/**
 * Downloads and local music folders. Picking a new download location moves
 * the files there through DesktopDownloads; the music folders are kept in
 * DesktopPrefs.
 */
@Composable
internal fun DownloadsSection() {
    // Each collectAsState turns a StateFlow into Compose state, so any change in DesktopPrefs or
    // Downloads recomposes this section with the new value.
    val location by DesktopPrefs.downloadLocation.collectAsState()
    val downloadLiked by DesktopPrefs.downloadLiked.collectAsState()
    val localFolders by DesktopPrefs.localFolders.collectAsState()
    val downloads by Downloads.entries.collectAsState()
    // Recomputed only when the download entries change.
    val used = remember(downloads) { Downloads.usedBytes() }
    // This flag only controls the confirmation dialog. remember keeps it across recompositions,
    // but it resets to false if the section leaves composition.
    var confirmRemoveAll by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SettingsCard {
            // Clicking opens the chooser at the current location. A cancel yields null, so moveTo
            // runs only for a picked folder. The path text below follows downloadLocation, not the
            // picked folder directly.
            SettingRow(
                title = "Download location",
                first = true,
                onClick = {
                    pickFolder(location)?.let(DesktopDownloads::moveTo)
                },
            ) {
                Text(
                    text = location.absolutePath,
                    color = K.ink2,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 320.dp),
                )
            }
            // formatBytes turns the remembered byte total into readable text.
            SettingRow(title = "Used on this PC") {
                Text(
                    text = formatBytes(used),
                    color = K.ink2,
                    fontSize = 13.sp,
                )
            }
            SwitchRow(
                title = "Download liked songs automatically",
                checked = downloadLiked,
                onCheckedChange = DesktopPrefs::setDownloadLiked,
            )
            // Clicking only raises confirmRemoveAll. Nothing is deleted until the dialog's Remove
            // button is pressed.
            ButtonRow(
                title = "Remove all downloads",
                subtitle = "The list stays in your account; the files leave this PC",
                action = "Remove",
                onClick = { confirmRemoveAll = true },
            )
        }

        SettingsCard {
            // Picking a folder saves the whole list through setLocalFolders with that folder
            // appended. For example, with [A] stored, picking B stores [A, B].
            ButtonRow(
                title = "Music folders",
                subtitle = "Music files in these folders show in Library › Local files. They stay on this PC.",
                action = "Add folder",
                first = true,
                onClick = {
                    // Start at the first folder, or at ~/Music when there is none yet.
                    val start = localFolders.firstOrNull() ?: File(System.getProperty("user.home"), "Music")
                    pickFolder(start)?.let { picked ->
                        DesktopPrefs.setLocalFolders(localFolders + picked)
                    }
                },
            )
            // Each folder gets one nested row. Its Remove stores localFolders minus that folder,
            // using the list captured in this composition.
            for (folder in localFolders) {
                ButtonRow(
                    title = folder.absolutePath,
                    action = "Remove",
                    nested = true,
                    onClick = { DesktopPrefs.setLocalFolders(localFolders - folder) },
                )
            }
        }
    }

    // The dialog is drawn only while confirmRemoveAll is true, and every way out sets the flag
    // back to false. Confirming first deletes the files through Downloads.removeEverything. It
    // then removes each entry of DownloadedLists.lists by id, iterating the value read at click
    // time.
    if (confirmRemoveAll) {
        // Removing the files also forgets every downloaded list.
        KlangDialog(
            onDismiss = { confirmRemoveAll = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemoveAll = false
                        Downloads.removeEverything()
                        DownloadedLists.lists.value.forEach { list ->
                            DownloadedLists.remove(list.id)
                        }
                    },
                ) {
                    Text("Remove")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemoveAll = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Remove all downloads?") },
            text = {
                Text("Every downloaded track is deleted from this PC. The lists stay in your account and can be downloaded again.")
            },
            tone = DialogTone.Danger,
            containerColor = K.menu,
            titleContentColor = K.ink,
            textContentColor = K.ink2,
        )
    }
}

/** The platform folder chooser, seeded at the current location. Null = cancelled. */
private fun pickFolder(from: File): File? {
    // If from is not an existing directory, the chooser starts at its parent instead, for example
    // when the download location has not been created yet. A null parent makes Swing fall back to
    // its default directory.
    val chooser = JFileChooser(if (from.isDirectory) from else from.parentFile)
    // DIRECTORIES_ONLY makes selectedFile a folder rather than a file.
    chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    chooser.dialogTitle = "Choose a folder"
    // showOpenDialog blocks until the chooser closes. With a null parent it is not tied to any
    // window.
    val result = chooser.showOpenDialog(null)
    // Cancel and error both return null, which callers treat as no change.
    return if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}
