/*
 * Renders the connected-services settings page: a card that imports playlists from YouTube, a
 * row per service with its action (ListenBrainz's opens a token dialog), and a line of notes
 * below them. The page collects several service StateFlows at the top, and any change to them
 * recomposes it. The `note` string is shared state. Import results and the Last.fm setup callback
 * both write to it, and the newest message replaces the older one. The ListenBrainz dialog's
 * visibility is a plain boolean. Connect sets it, and a successful connect, Cancel or dismiss
 * clears it.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drameto.data.account.AccountStore
import com.drameto.data.lastfm.LastFm
import com.drameto.data.library.YouTubeImport
import com.drameto.data.listenbrainz.ListenBrainz
import com.drameto.data.subsonic.Subsonic
import com.drameto.desktop.DiscordPresence
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.KlangDialog
import com.drameto.desktop.ui.settings.Note
import com.drameto.desktop.ui.settings.SettingsCard
import kotlinx.coroutines.launch

// Lists the connected services and shows the setup dialog for each.
@Composable
fun ConnectedServicesPage() {
    // This scope is tied to the page's composition, so a ListenBrainz connect still in flight is
    // cancelled if the page leaves the screen.
    val scope = rememberCoroutineScope()
    // Read each service's state so the page recomposes when one changes.
    AccountStore.signedIn.collectAsState().value
    AccountStore.account.collectAsState().value
    LastFm.account.collectAsState().value
    ListenBrainz.account.collectAsState().value
    Subsonic.server.collectAsState().value
    DesktopServices.discord.value.collectAsState().value
    DesktopServices.spotify.value.collectAsState().value
    DiscordPresence.enabled.collectAsState().value
    DiscordPresence.ownAppId.collectAsState().value
    DiscordPresence.status.collectAsState().value
    // Both the import button's enabled state and its label are driven by this status, so they stay
    // in step with the running import.
    val importing by YouTubeImport.status.collectAsState()

    // Remembered, so the dialog stays open across recompositions but resets to closed when the
    // page leaves composition.
    val listenBrainzDialogState = remember { mutableStateOf(false) }
    var listenBrainzDialog by listenBrainzDialogState
    // When null, no extra Note is drawn; any non-null value shows under the cards until something
    // overwrites it.
    val noteState = remember { mutableStateOf<String?>(null) }
    var note by noteState
    // What's pending setup in the in-app dialog: null, "subsonic", "lastfm" or "discord".
    val setUpState = remember { mutableStateOf<String?>(null) }
    var setUp by setUpState

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // ── YouTube ──────────────────────────────────────────────────────────
        val yt = AccountPages.youtubeCard()
        SettingsCard {
            // This second scope is remembered inside the card, so the import coroutine lives only
            // as long as the card is composed.
            val cardScope = rememberCoroutineScope()
            yt.youTubeConnectedCard(YouTubeImport.status.collectAsState(), noteState)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${yt.service} has your library", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Pull the playlists you already made there into Klang: once, in a minute.",
                        color = K.ink2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The button is disabled during a run so a second click cannot start a parallel
                // import, and it is also disabled when the card reports the service unavailable.
                Button(
                    enabled = yt.available && !importing.running,
                    onClick = {
                        cardScope.launch {
                            // runCatching turns any exception into the failure branch, so a
                            // network error becomes a short note instead of an uncaught crash; the
                            // exception's own message is not shown.
                            runCatching {
                                YouTubeImport.sync(force = true)?.join()
                                YouTubeImport.status.value.run { error?.let { throw IllegalStateException(it) }; count }
                            }
                                .onSuccess {
                                    // The count picks the wording: 0 gives the no-playlists
                                    // message, 1 gives "Brought over 1 playlist", and 3 gives
                                    // "Brought over 3 playlists".
                                    note = if (it == 0) "That account doesn't have any playlists on ${yt.service} to bring over."
                                    else "Brought over $it playlist${if (it == 1) "" else "s"} from ${yt.service}."
                                }
                                .onFailure { note = "Couldn't reach ${yt.service}: try again in a moment." }
                        }
                    },
                ) {
                    // While it runs, show progress.
                    if (importing.running) {
                        // Until the total is known, it stays at zero or below, and the spinner
                        // branch is shown instead of a count.
                        val total = importing.count
                        if (total > 0) {
                            // With 2 of 5 done, this reads "Bringing over 2 of 5".
                            Text("Bringing over ${importing.index} of $total")
                        } else {
                            CircularProgressIndicator(
                                strokeWidth = 2.dp,
                                modifier = Modifier.size(14.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                            )
                            Spacer(Modifier.width(8.dp))
                            // A blank status falls back to the counting text, so the button is
                            // never left with only a spinner.
                            Text(importing.current.orEmpty().ifBlank { "Counting your playlists…" })
                        }
                    } else {
                        Text("Bring over playlists")
                    }
                }
            }
        }
        // Every other service, ListenBrainz among them, as a row with its action. The rows read the
        // services once, so a changed card (after the collections at the top) draws them anew.
        key(AccountPages.serviceCards()) {
            SettingsCard { serviceCardsList(setUpState, noteState, listenBrainzDialogState) }
        }
        // Drawn after the cards, so the latest import or setup message appears just above the
        // general note.
        note?.let { Note(it, color = K.ink2) }
        Note(
            "Sign in to a service once, on any of your devices: it comes along wherever you sign in to Klang. " +
                "Disconnecting one signs it out on all of them.",
        )
    }

    // Each service's own setup dialog.
    when (setUp) {
        "subsonic" -> ServerDialog(onDone = { setUp = null })
        "lastfm" -> LastFmKeysDialog(
            onProblem = { note = it },
            onDone = { setUp = null },
        )
        "discord" -> DiscordAppDialog(onDone = { setUp = null })
    }

    // The token and error below are remembered inside this branch, so they are dropped when the
    // dialog closes, and reopening it starts with an empty field.
    if (listenBrainzDialog) {
        // ListenBrainz signs in with a user token pasted from its settings page.
        var token by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        KlangDialog(
            onDismiss = { listenBrainzDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The token is sent exactly as typed. On failure, the exception's
                            // message is shown, or a generic fallback if it has none.
                            runCatching { ListenBrainz.signIn(token).getOrThrow() }
                                .onSuccess { listenBrainzDialog = false }
                                .onFailure { error = it.message ?: "Couldn't reach ListenBrainz." }
                        }
                    },
                ) {
                    Text("Connect")
                }
            },
            dismissButton = {
                TextButton(onClick = { listenBrainzDialog = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Connect ListenBrainz") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Sign in with the user token from your ListenBrainz settings page. " +
                            "Klang scrobbles there and asks it for recommendations.",
                        color = K.ink2,
                    )
                    // Each edit clears the error, so an earlier failure message disappears as soon
                    // as the user changes the token.
                    OutlinedTextField(
                        value = token,
                        onValueChange = {
                            token = it
                            error = null
                        },
                        singleLine = true,
                        label = { Text("User token") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Shown only after a failed connect, and removed again by the next keystroke.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
}
