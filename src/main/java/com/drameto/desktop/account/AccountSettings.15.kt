/*
 * Shows a dialog for entering a Discord application ID, prefilled from the build config value. The
 * field text lives in remembered state. Each recomposition trims and checks it, and that one check
 * both enables the Save button and drives the field's error flag. Save stores the trimmed ID
 * through DiscordManager.setConfig under DiscordService.APP_NAME and then calls onDone, while
 * Cancel or dismissal calls onDone alone.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drameto.desktop.ui.DialogTextField

@Composable
private fun DiscordAppDialog(
    onDone: () -> Unit,
) {
    // Remembered so typed text survives recomposition; the state is dropped when the dialog leaves
    // composition, so reopening starts from the build value again.
    var appId by remember { mutableStateOf(BuildConfig.DISCORD_CLIENT_ID) }
    val trimmed = appId.trim()
    // Only a trimmed ID of 17 to 20 digits passes: 18 digits with surrounding spaces is valid,
    // while 16 digits or any letter fails.
    val valid = trimmed.length in 17..20 && trimmed.all { it.isDigit() }
    ActionDialog(
        title = "Discord Application ID",
        onDismiss = onDone,
        confirmButton = {
            ActionButton(
                text = "Save",
                onClick = {
                    DiscordManager.setConfig(DiscordService.APP_NAME, trimmed)
                    onDone()
                },
                style = ActionButtonStyle.Primary,
                enabled = valid,
            )
        },
        dismissButton = {
            ActionButton(
                text = "Cancel",
                onClick = onDone,
                style = ActionButtonStyle.Ghost,
            )
        },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("This build has no Discord application of its own. Create one named Klang at discord.com/developers/applications and paste its Application ID.")
            DialogTextField(
                value = appId,
                onValueChange = { appId = it },
                singleLine = true,
                label = { Text("Application ID") },
                // Only flag an error once something has been typed.
                isError = appId.isNotBlank() && !valid,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
