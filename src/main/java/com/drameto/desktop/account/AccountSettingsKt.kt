/*
 * Builds the Compose pieces of the connected-services account page: one setting row per service
 * card, each with a trailing action chosen by whether the card is connected and by its key. Most
 * actions only write the shared MutableState holders passed in (setUp, note, listenBrainzDialog),
 * and the caller reacts to them. Last.fm sign-in and enabling Discord presence are the only direct
 * service calls. The ListenBrainz token pieces check the token in a coroutine and either close the
 * dialog or show an error.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.drameto.desktop.DiscordPresence
import com.drameto.desktop.LastFmDesktop
import com.drameto.desktop.ui.Button
import com.drameto.desktop.ui.PillButton
import com.drameto.desktop.ui.TextButton
import com.drameto.desktop.ui.settings.SettingRow
import kotlinx.coroutines.launch

// Trailing action of a service row: "Connected" with a change-server link, or a connect / set-up button.
@Composable
private fun RowScope.serviceCardAction(
    card: AccountPages.ServiceCard,
    setUp: androidx.compose.runtime.MutableState<String?>,
    note: androidx.compose.runtime.MutableState<String?>,
    listenBrainzDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    if (card.connected) {
        val key = card.key
        // remember with no keys keeps the first lambda across recompositions. That is fine because
        // the lambda captures the state holders rather than their values, so it always writes
        // current state.
        Connected(key, onChangeServer = remember { { setUp.value = "subsonic" } })
    } else {
        // Keys other than these four render no action at all.
        when (card.key) {
            "lastfm" -> PillButton(
                "Connect",
                onClick = remember {
                    {
                        // A build without Last.fm keys never attempts sign-in and opens the
                        // "lastfm" setup flow instead. A null problem from signIn means success
                        // and shows the logged-in note.
                        if (LastFmDesktop.buildHasKeys) {
                            LastFmDesktop.signIn { problem ->
                                note.value = problem ?: "Logged in to Last.fm"
                            }
                        } else {
                            setUp.value = "lastfm"
                        }
                    }
                },
            )
            "listenbrainz" -> PillButton(
                "Connect",
                onClick = remember { { listenBrainzDialog.value = true } },
            )
            "subsonic" -> PillButton(
                "Connect",
                onClick = remember { { setUp.value = "subsonic" } },
            )
            "discord" -> if (!DiscordPresence.buildHasApp) {
                // Without a built-in Discord app the user must set one up first; otherwise Connect
                // only flips DiscordPresence.enabled.
                PillButton(
                    "Set up",
                    onClick = remember { { setUp.value = "discord" } },
                )
            } else {
                PillButton(
                    "Connect",
                    onClick = remember { { DiscordPresence.setEnabled(true) } },
                )
            }
        }
    }
}

@Composable
internal fun ColumnScope.serviceCardsList(
    setUp: androidx.compose.runtime.MutableState<String?>,
    note: androidx.compose.runtime.MutableState<String?>,
    listenBrainzDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Only index 0 is passed as first, so SettingRow can treat the top row differently.
    AccountPages.serviceCards().forEachIndexed { index, card ->
        SettingRow(
            title = card.name,
            desc = card.line,
            first = index == 0,
            icon = { card.serviceCardMark() },
            trailing = { serviceCardAction(card, setUp, note, listenBrainzDialog) },
        )
    }
}

/**
 * Replaces the shared note text with the given string.
 */
private fun connectedServicesPageNoteChange(note: androidx.compose.runtime.MutableState<String?>, it: String) {
    note.value = it
}

@Composable
private fun tokenConnectButton(
    scope: kotlinx.coroutines.CoroutineScope,
    token: androidx.compose.runtime.MutableState<String>,
    listenBrainzDialog: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    // Enabled only when the token is non-empty. The lambda is rebuilt only if scope changes, and
    // it reads token.value at click time.
    Button(
        onClick = remember(scope) {
            {
                // The check runs in the given scope so it doesn't block composition. Success
                // closes the dialog and clears the token and error so a reopened dialog starts
                // empty. Failure keeps the dialog open and shows the error.
                scope.launch {
                    val connected = AccountPages.listenBrainzToken(token.value)
                    if (connected) {
                        listenBrainzDialog.value = false
                        token.value = ""
                        error.value = null
                    } else {
                        error.value = "That token didn't work. Check it after 'Token'."
                    }
                }
            }
        },
        enabled = token.value.length > 0,
    ) {
        Text("Connect")
    }
}

@Composable
private fun closeListenBrainzButton(listenBrainzDialog: androidx.compose.runtime.MutableState<Boolean>) {
    TextButton(onClick = remember { { listenBrainzDialog.value = false } }) {
        Text("Close")
    }
}

/**
 * Trims surrounding whitespace before storing, so " abc " is stored as "abc".
 */
private fun connectedServicesPageTokenTrimmed(token: androidx.compose.runtime.MutableState<String>, it: kotlin.String) {
    token.value = it.trim()
}
