/*
 * Two private composables build account dialogs on KlangDialog, each keeping its state in
 * remembered mutable states that it passes to helper composables for the buttons, title and body.
 * LinkDeviceDialog holds the entered code, the pending link request, an error and a busy flag.
 * PasswordDialog holds one value and one visibility flag per field, plus error, result and busy
 * states, and gives them to the confirm button along with run.
 */
package com.drameto.desktop.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.drameto.data.sync.KlangAccount
import com.drameto.desktop.ui.DialogTone
import com.drameto.desktop.ui.KlangDialog

/**
 * Dialog for linking this device to the current account.
 */
@Composable
internal fun LinkDeviceDialog(onDone: () -> Unit) {
    // The account is read from DesktopAccountSync.current on each composition and passed only to
    // the confirm button.
    val account = DesktopAccountSync.current.account
    val scope = rememberCoroutineScope()
    val codeState = remember { mutableStateOf("") }
    // Null means no link request exists yet; the title, body, confirm button and both dismiss
    // paths all share this one state.
    val requestState = remember { mutableStateOf<com.drameto.data.sync.LinkRequest?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }

    KlangDialog(
        onDismissRequest = { linkDeviceDismissed(onDone, requestState) },
        confirmButton = { LinkDeviceConfirmButton(scope, account, onDone, busyState, requestState, codeState, errorState) },
        dismissButton = { LinkDeviceDismissButton(onDone, requestState) },
        title = { LinkDeviceTitle(requestState) },
        text = { LinkDeviceText(requestState, codeState, errorState) },
    )
}

/**
 * Shared dialog for account actions that ask for one or more passwords, one field per
 * entry in [fields]. [run] gets the entered values and its answer is kept as the result.
 *
 * With [confirmLast], the last field has to repeat the one before it. [shownAs], when
 * given, renders the result instead of the default text.
 */
@Composable
internal fun PasswordDialog(
    title: String,
    line: String,
    fields: List<String>,
    action: String,
    onDismiss: () -> Unit,
    confirmLast: Boolean = false,
    tone: DialogTone? = DialogTone.Accent,
    shownAs: (@Composable (String) -> Unit)? = null,
    wrongText: String = "That password isn't right.",
    run: suspend (List<String>) -> String?,
) {
    val scope = rememberCoroutineScope()
    // Both lists are built from fields only at first composition, so a later change to fields does
    // not resize them; index i of each list belongs to fields[i].
    val values = remember { fields.map { androidx.compose.runtime.mutableStateOf("") } }
    val shownText = remember { fields.map { androidx.compose.runtime.mutableStateOf(false) } }
    // The last field confirms the one before it once something has been typed into it.
    val mismatch = confirmLast && values.size >= 2 &&
        values.last().value.isNotEmpty() && values.last().value != values[values.size - 2].value
    val errorState = remember { mutableStateOf<String?>(null) }
    val resultState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val answered = resultState.value
    // Once run has returned a result, the dialog uses the Accent tone whatever tone was passed,
    // including null.
    val shownTone = if (answered != null) DialogTone.Accent else tone

    KlangDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PasswordConfirmButton(
                onDismiss, values, mismatch, scope, run, confirmLast, wrongText,
                resultState, busyState, errorState, action,
            )
        },
        dismissButton = { PasswordDismissButton(onDismiss, resultState) },
        title = { PasswordTitle(title) },
        text = { PasswordText(shownAs, line, fields, resultState, values, shownText, mismatch, errorState) },
        tone = shownTone ?: DialogTone.Neutral,
    )
}
