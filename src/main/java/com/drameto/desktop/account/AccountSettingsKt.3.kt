/*
 * Collects the user's own Last.fm API key and secret, or their own Discord application ID, in two
 * private modal dialogs and passes them to the LastFmDesktop and DiscordPresence objects. Each
 * dialog keeps its typed text in remembered Compose state, so the text survives recomposition but
 * is dropped once the dialog leaves composition. Save, Cancel and outside dismissal all end in the
 * caller's onDone, and the caller decides when each dialog is shown. A failed Last.fm sign-in
 * reaches the caller through onProblem, because Save calls onDone right after starting sign-in.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drameto.desktop.DiscordPresence
import com.drameto.desktop.LastFmDesktop
import com.drameto.desktop.ui.Button
import com.drameto.desktop.ui.DialogTextField
import com.drameto.desktop.ui.PasswordEye
import com.drameto.desktop.ui.TextButton
import com.drameto.desktop.ui.passwordLook

/**
 * Save stores the pair first and then starts sign-in, so sign-in sees the new keys. Save stays
 * disabled until both fields hold non-whitespace text, so a key of three spaces keeps it off.
 */
@Composable
internal fun LastFmKeysDialog(onProblem: (String) -> Unit, onDone: () -> Unit) {
    // Both fields start empty each time the dialog opens, rather than showing keys saved earlier.
    val key = remember { mutableStateOf("") }
    val secret = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            Button(
                onClick = {
                    LastFmDesktop.setOwnKeys(key.value, secret.value)
                    // Sign-in reports a problem only when it fails.
                    LastFmDesktop.signIn { failure -> failure?.let(onProblem) }
                    onDone()
                },
                enabled = key.value.isNotBlank() && secret.value.isNotBlank(),
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDone) { Text("Cancel") }
        },
        title = { Text("Last.fm API keys") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "This build has no Last.fm application of its own. Create one free at " +
                        "last.fm/api/account/create and paste its key and secret.",
                )
                DialogTextField(
                    value = key.value,
                    onValueChange = { key.value = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("API key") },
                )
                // One flag drives both passwordLook and PasswordEye, so the field's look and the
                // eye icon always agree. It starts false each time the dialog opens.
                var secretShown by remember { mutableStateOf(false) }
                DialogTextField(
                    value = secret.value,
                    onValueChange = { secret.value = it },
                    singleLine = true,
                    visualTransformation = passwordLook(secretShown),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Shared secret") },
                    trailingIcon = {
                        PasswordEye(secretShown, onToggle = { secretShown = !secretShown })
                    },
                )
            }
        },
    )
}

// A Discord application of the user's own.
@Composable
internal fun DiscordAppDialog(onDone: () -> Unit) {
    // The field is prefilled with the stored ID, or with empty text when none is set, so saving
    // without edits keeps the current ID.
    val appId = remember { mutableStateOf(DiscordPresence.ownAppId.value.orEmpty()) }
    // Blank input counts as valid so the ID can be cleared. For example, "   " enables Save and is
    // stored as an empty string after trimming. Any other input must pass isValidAppId, which
    // checks the untrimmed text.
    val valid = appId.value.isBlank() || DiscordPresence.isValidAppId(appId.value)
    // Save writes the ID before setting enabled, so presence turns on with the new ID. It also
    // turns presence on when the ID was cleared.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            Button(
                onClick = {
                    DiscordPresence.setOwnAppId(appId.value.trim())
                    DiscordPresence.setEnabled(true)
                    onDone()
                },
                enabled = valid,
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDone) { Text("Cancel") }
        },
        title = { Text("Discord application") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "This build has no Discord application of its own. To show what is playing in " +
                        "Discord, either register one at discord.com/developers/applications and " +
                        "paste its Application ID here, or follow Last.fm — the other desktop " +
                        "targets whose Discord app we manage serve the same presence.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "A bot token does not work: Rich Presence is a feature of the app, not the " +
                        "bot, so there is no bot section and nothing is shared with it.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // isError and the hint both follow the valid flag, which is recomputed on every
                // keystroke. When the input is valid, supportingText is null and no hint is shown.
                DialogTextField(
                    value = appId.value,
                    onValueChange = { appId.value = it },
                    singleLine = true,
                    isError = !valid,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Application ID") },
                    supportingText = if (valid) null else {
                        { Text("A snowflake, 17 to 20 digits") }
                    },
                )
            }
        },
    )
}
