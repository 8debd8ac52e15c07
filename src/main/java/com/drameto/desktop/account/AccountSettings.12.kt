/*
 * Builds the account settings cards and the pieces of the device-linking dialog. Each card builder
 * emits SettingRow entries and passes first=true to whichever row ends up on top. The dialog
 * helpers share state through MutableState objects passed in by the caller: the pending request,
 * the typed code, a busy flag and an error text. The confirm button marks the dialog busy, clears
 * the error and launches linkDeviceDialogCoroutine in the given scope. Closing through Cancel or
 * the done path discards any pending request before calling onDone.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.drameto.data.sync.KlangAccount
import com.drameto.desktop.ui.Button
import com.drameto.desktop.ui.PillButton
import com.drameto.desktop.ui.TextButton
import com.drameto.desktop.ui.settings.SettingRow
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.devicesCardContent(rows: List<AccountPages.DeviceRow>, onLink: () -> Unit, onRename: (Any?) -> Unit, onSignOut: (Any?) -> Unit) {
    // Only the current device gets Rename, and every other device gets Sign out. The row object
    // itself goes to the callback, and index 0 is marked first.
    rows.forEachIndexed { idx, d ->
        SettingRow(title = d.name, helper = d.sub, first = idx == 0, icon = { Text("□") }) {
            if (d.current) PillButton("Rename", onClick = { onRename(d) })
            else PillButton("Sign out", onClick = { onSignOut(d) })
        }
    }
    // This row is first only when the list is empty. With three devices it follows them with
    // first=false, and with none it is the only row and first=true.
    SettingRow(
        title = "Sign in a device",
        helper = "Type the code another device shows",
        first = rows.isEmpty(), icon = { Text("+") }, onClick = onLink,
    )
}

@Composable
private fun ColumnScope.securityCardContent(onPending: (() -> Unit)?, onPassword: () -> Unit, onRecovery: () -> Unit) {
    // This row appears only when a handler is given. Change password below is marked first exactly
    // when this row is absent.
    if (onPending != null) {
        SettingRow(
            title = "Protect my library",
            helper = "A removed device's new key is still to finish",
            first = true, icon = { Text("!") }, onClick = onPending,
        )
    }
    SettingRow(
        title = "Change password",
        helper = "Your devices stay signed in",
        first = onPending == null, icon = { Text("•") }, onClick = onPassword,
    )
    SettingRow(title = "New recovery phrase", helper = "The old one stops working", first = false, icon = { Text("↻") }, onClick = onRecovery)
}

@Composable
private fun ColumnScope.leaveCardContent(onSignOut: () -> Unit, onDelete: () -> Unit) {
    SettingRow(
        title = "Sign out of this PC",
        helper = "Your library leaves this PC and stays in your account",
        first = true, icon = { Text("→") }, onClick = onSignOut,
    )
    SettingRow(
        title = "Delete Klang account",
        helper = "Erases everything on Klang's server, on every device",
        first = false, icon = { Text("×") }, onClick = onDelete,
    )
}

/**
 * Discards any pending request and then calls onDone, the same steps the Cancel button takes.
 */
internal fun linkDeviceDismissed(onDone: () -> Unit, requestDelegate: androidx.compose.runtime.MutableState<com.drameto.data.sync.LinkRequest?>) {
    getLinkDeviceDialogRequest(requestDelegate)?.discard()
    onDone()
}

/**
 * The button is enabled when the dialog is not busy and either a request exists or the code is
 * exactly 8 characters, the most the code input keeps. Busy is set before launching, which
 * disables the button while the coroutine runs.
 */
@Composable
internal fun LinkDeviceConfirmButton(scope: kotlinx.coroutines.CoroutineScope, account: KlangAccount, onDone: () -> Unit, busyDelegate: androidx.compose.runtime.MutableState<Boolean>, requestDelegate: androidx.compose.runtime.MutableState<com.drameto.data.sync.LinkRequest?>, codeDelegate: androidx.compose.runtime.MutableState<String>, errorDelegate: androidx.compose.runtime.MutableState<String?>) { Button(
                enabled = !getLinkDeviceDialogBusy(busyDelegate) &&
                    (getLinkDeviceDialogRequest(requestDelegate) != null || getLinkDeviceDialogCode(codeDelegate).length == 8),
                onClick = {
                    setLinkDeviceDialogBusy(busyDelegate, true); setLinkDeviceDialogError(errorDelegate, null)
                    scope.launch {
                        linkDevice(account, onDone, requestDelegate, codeDelegate, errorDelegate, busyDelegate)
                    }
                },
            ) { Text(if (getLinkDeviceDialogRequest(requestDelegate) == null) "Continue" else "They match, sign it in") } }

@Composable
internal fun LinkDeviceDismissButton(onDone: () -> Unit, requestDelegate: androidx.compose.runtime.MutableState<com.drameto.data.sync.LinkRequest?>) { TextButton(
                onClick = { getLinkDeviceDialogRequest(requestDelegate)?.discard(); onDone() },
            ) { Text("Cancel") } }

/**
 * The title and the confirm label switch together on whether a request is present. Without one the
 * user enters a code; with one they confirm the match.
 */
@Composable
internal fun LinkDeviceTitle(requestDelegate: androidx.compose.runtime.MutableState<com.drameto.data.sync.LinkRequest?>) { Text(if (getLinkDeviceDialogRequest(requestDelegate) == null) "Sign in a device" else "Sign in this device?") }

// Keeps only letters and digits, upper-cased, at most 8 of them.
internal fun linkDeviceDialogCodeInput(codeDelegate: androidx.compose.runtime.MutableState<String>, input: kotlin.String) { setLinkDeviceDialogCode(codeDelegate, input.uppercase().filter(Char::isLetterOrDigit).take(8)) }
