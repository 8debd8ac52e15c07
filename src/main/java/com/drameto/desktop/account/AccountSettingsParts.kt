/*
 * The account-page pieces that the split AccountSettings files call but none of them declares:
 * the body of the device-linking dialog, the password dialog's buttons, title and body, the small
 * state readers and writers the password and YouTube pieces use, and saving the recovery words.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.library.YouTubeImport
import com.drameto.data.subsonic.Subsonic
import com.drameto.data.sync.LinkRequest
import com.drameto.desktop.ui.Button
import com.drameto.desktop.ui.DialogTextField
import com.drameto.desktop.ui.DialogTone
import com.drameto.desktop.ui.KlangDialog
import com.drameto.desktop.ui.Menus
import com.drameto.desktop.ui.PillButton
import com.drameto.desktop.ui.TextButton
import com.drameto.desktop.ui.settings.SettingRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Link a device ────────────────────────────────────────────────────────────

/**
 * Before a claim: the 8-character code input. After it: the other device's name and the four
 * words both screens must show before it is signed in.
 */
@Composable
internal fun LinkDeviceText(
    request: MutableState<LinkRequest?>,
    code: MutableState<String>,
    error: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val claimed = getLinkDeviceDialogRequest(request)
        if (claimed == null) {
            Text("Type the 8-character code the other device shows.")
            DialogTextField(
                value = getLinkDeviceDialogCode(code),
                onValueChange = { linkDeviceDialogCodeInput(code, it) },
                label = { Text("Code") },
                singleLine = true,
            )
        } else {
            Text("Check that ${claimed.deviceName} shows these same words:")
            Text(claimed.words.joinToString("  "), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        getLinkDeviceDialogError(error)?.let { Text(it, color = Menus.danger, fontSize = 13.sp) }
    }
}

// ── Password dialog ──────────────────────────────────────────────────────────

/**
 * Runs the dialog's action once every field is filled (and the confirmation matches); once the
 * action has answered, the same button closes the dialog.
 */
@Composable
internal fun PasswordConfirmButton(
    onDismiss: () -> Unit,
    values: List<MutableState<String>>,
    mismatch: Boolean,
    scope: CoroutineScope,
    run: suspend (List<String>) -> String?,
    confirmLast: Boolean,
    wrongText: String,
    result: MutableState<String?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    action: String,
) {
    if (result.value != null) {
        Button(onClick = onDismiss) { Text("Done") }
        return
    }
    Button(
        enabled = !busy.value && !mismatch && values.all { it.value.isNotEmpty() },
        onClick = {
            busy.value = true
            error.value = null
            scope.launch { passwordDialogAction(run, values, onDismiss, wrongText, confirmLast, result, error, busy) }
        },
    ) { Text(action) }
}

/** Cancel, while the action hasn't answered yet. */
@Composable
internal fun PasswordDismissButton(onDismiss: () -> Unit, result: MutableState<String?>) {
    if (result.value == null) TextButton(onClick = onDismiss) { Text("Cancel") }
}

@Composable
internal fun PasswordTitle(title: String) {
    Text(title)
}

/** The fields (or, once answered, the result) with the error under them. */
@Composable
internal fun PasswordText(
    shownAs: (@Composable (String) -> Unit)?,
    line: String,
    fields: List<String>,
    result: MutableState<String?>,
    values: List<MutableState<String>>,
    shownText: List<MutableState<Boolean>>,
    mismatch: Boolean,
    error: MutableState<String?>,
) = passwordDialogContent(line, fields, values, shownText, mismatch, error, shownAs, result)

internal fun passwordDialogResult(result: MutableState<String?>): String? = result.value

@Composable
internal fun passwordDialogShown(shown: String) {
    Text(shown)
}

internal fun passwordDialogValueChanged(values: List<MutableState<String>>, i: Int, value: String) {
    values[i].value = value
}

@Composable
internal fun passwordDialogLabel(label: String) {
    Text(label)
}

internal fun passwordDialogError(error: MutableState<String?>): String? = error.value

// ── Connected services ───────────────────────────────────────────────────────

internal fun connectedServicesImporting(importing: State<YouTubeImport.Status>): YouTubeImport.Status = importing.value

internal fun connectedServicesNote(note: MutableState<in String>, text: String) {
    note.value = text
}

// ── Recovery words ───────────────────────────────────────────────────────────

/** Saves the words to Downloads and returns the line to show about it. */
internal fun saveWords(words: List<String>): String = try {
    downloadRecoveryWords(words)
    "Saved to Downloads as klang-recovery-words.txt. Keep it safe, then delete it there."
} catch (e: Exception) {
    "Couldn't save the words: ${e.message ?: "the Downloads folder isn't writable"}"
}

// ── Account menu ─────────────────────────────────────────────────────────────

/** The avatar at the head of the account menu. */
@Composable
internal fun AccountMenuHeader(email: String) {
    Initial(email, 32)
}

/** Starts an update check from the menu; the item stays disabled until it reports. */
internal fun checkUpdatesClick(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    open: MutableState<Boolean>,
    onAbout: () -> Unit,
) {
    checking.value = true
    scope.launch { checkForUpdates(checking, open, onAbout) }
}

/** Asks before signing this PC out of the Klang account. */
@Composable
internal fun SignOutDialog(onDismiss: () -> Unit, onSignOut: () -> Unit) = KlangDialog(
    onDismissRequest = onDismiss,
    confirmButton = { signOutDialogContent(onDismiss, onSignOut) },
    dismissButton = { signOutDialogDismissButton(onDismiss) },
    title = { Text("Sign out of Klang?") },
    text = { Text("Your library leaves this PC and stays in your account.") },
    tone = DialogTone.Neutral,
)

// ── Connected services ───────────────────────────────────────────────────────

/** One service with its state line and a Connect or Disconnect button. */
@Composable
internal fun ServiceRow(
    name: String,
    state: String,
    connected: Boolean,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
) = SettingRow(title = name, sub = state, first = true) {
    if (connected) PillButton("Disconnect", onClick = onDisconnect) else PillButton("Connect", onClick = onConnect)
}

/** Connects, or changes, the Subsonic / Navidrome server, prefilled with the current one. */
@Composable
internal fun ServerDialog(onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val current = Subsonic.server.value
    val address = remember { mutableStateOf(current?.url.orEmpty()) }
    val user = remember { mutableStateOf(current?.user.orEmpty()) }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    KlangDialog(
        onDismissRequest = onDone,
        confirmButton = { ConnectButton(scope, onDone, busy, address, user, password, problem) },
        dismissButton = { DoneButton(onDone) },
        title = { ServerDialogTitle(current) },
        text = { ServerDialogForm(address, user, password, problem) },
    )
}
