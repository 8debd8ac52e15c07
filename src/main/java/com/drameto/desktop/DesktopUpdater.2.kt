/*
 * Shows a dialog offering the newer desktop release published in DesktopUpdater.available, and
 * drives its download. On first composition it clears old downloads off the main thread, then runs
 * an update check whose result feeds the collected release state. Three remembered values steer
 * the view: the version the user dismissed, the download progress (null while idle), and the last
 * failure message. Starting the download switches the details from release notes to a progress bar
 * and locks the dialog open until it finishes or fails.
 */
package com.drameto.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.KlangDialog
import com.drameto.desktop.ui.Menus
import com.drameto.desktop.ui.TextButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Dialog offering the newer desktop release found by [DesktopUpdater]: the release notes while
 *  idle, a progress bar with a running tally once the download has started. */
@Composable
fun UpdateOffer() {
    val release by DesktopUpdater.available.collectAsState()
    // Keyed by version, not a bare flag: a newer release found after an old one was dismissed still
    // gets offered.
    var dismissedFor by remember { mutableStateOf<String?>(null) }
    // Null means idle, so the offer can be dismissed; a number is the latest fraction reported by
    // downloadAndInstall, starting at 0.
    var downloading by remember { mutableStateOf<Float?>(null) }
    // Holds the message of the last failed download; it is cleared when the user tries again.
    var failure by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so cleanup and check run once per time the dialog enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // Cleanup failures are swallowed so they never keep the check below from running.
        withContext(Dispatchers.IO) { runCatching { DesktopUpdater.clearOldDownloads() } } // tidy, before anything else is fetched
        runCatching { DesktopUpdater.check(false) }.onFailure { System.err.println("Update check: ${it.message}") } // only leaves a console trail
    }

    // Returning early renders nothing when no release is known or the user dismissed this exact
    // version.
    val r = release?.takeIf { it.version != dismissedFor } ?: return
    // Zero stands for an unknown size, which is 0 when there is no windows entry; later text
    // checks bytes > 0 to choose between megabytes and a percentage.
    val bytes = r.windows?.bytes ?: 0L
    // Whole megabytes, as text
    val size = remember { { n: Long -> "${n / (1024 * 1024)}" } }

    KlangDialog(
        // A download under way can't be dismissed
        onDismiss = { if (downloading == null) dismissedFor = r.version },
        // no "Later" while downloading
        dismiss = if (downloading == null) ({
            // Does the same as dismissing the dialog: it records this version so the dialog
            // disappears until a different one arrives.
            TextButton(onClick = { dismissedFor = r.version }) { Text("Later") }
        }) else null,
        confirm = {
            TextButton(onClick = {
                failure = null
                downloading = 0f
                scope.launch {
                    // Each progress callback writes into state, which recomposes the bar and tally
                    // as the download advances.
                    runCatching { DesktopUpdater.downloadAndInstall(r) { downloading = it } }
                        .onFailure {
                            // A failure without a message still gets readable text.
                            failure = it.message ?: "The update didn't download"
                            downloading = null // what failed comes right back as the offer it was
                        }
                }
            }, enabled = downloading == null) { Text(if (downloading == null) "Update now" else "Downloading…") }
        },
        body = { Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Image(
                    painter = rememberLogo("logo/app.svg"),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                )
                Column {
                    Text(
                        if (downloading == null) "Klang ${r.version} is out" else "Getting Klang ${r.version}",
                        color = K.ink,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "You have 1.6.28" + if (bytes > 0) " · ${size(bytes)} MB" else "",
                        color = K.ink3, fontSize = 13.sp,
                    )
                }
            }
            // The details: release notes while idle, the download's progress once it runs.
            val progress = downloading
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Release notes show only while idle; once a download starts they give way to the
                // restart notice and bar.
                if (progress == null) {
                    Column(
                        Modifier.fillMaxWidth().heightIn(max = 240.dp)
                            .clip(RoundedCornerShape(10.dp)).background(K.ink.copy(alpha = 0.04f))
                            .verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("WHAT'S NEW", color = K.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
                        Text(
                            r.notes.ifBlank { "A new version of Klang is ready to install." },
                            color = K.ink2, fontSize = 13.sp, lineHeight = 19.sp,
                        )
                    }
                } else {
                    Text(
                        "Klang restarts on its own when it's ready. Your music picks up where it was.",
                    )
                    Box(
                        Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp))
                            .background(K.track)
                    ) {
                        // The inner bar's width is the progress fraction of the track, so 0.25
                        // fills a quarter of it.
                        Box(Modifier.fillMaxWidth(progress).height(6.dp).background(K.coral))
                    }
                    // With a known size the tally is in whole megabytes, floored by integer
                    // division: 52,428,800 bytes at 0.5 gives "25 of 50 MB". Without one, 0.37
                    // reads "37%".
                    Text(
                        if (bytes > 0) "${size((bytes * progress).toLong())} of ${size(bytes)} MB"
                        else "${(progress * 100).toInt()}%",
                        color = K.ink3, fontSize = 13.sp,
                    )
                }
                // Sits outside the idle/downloading branch, so a failure message shows under
                // whichever view is current.
                failure?.let { Text(it, color = Menus.danger, fontSize = 13.sp) }
            }
        } },
    )
}
