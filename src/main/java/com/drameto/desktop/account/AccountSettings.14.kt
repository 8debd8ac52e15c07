/*
 * Builds the account menu, the buttons of the sign-out confirmation dialog and the server-switch
 * submit routine. Menu items share openState: each runs its callback and then sets openState to
 * false, while Sign out only sets signingOutState so the dialog can confirm first. The update
 * entry depends on updateState and checkingState. Server submission runs in a coroutine and
 * reports its outcome through busyState and problemState.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SystemUpdateAlt
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.drameto.data.update.UpdateManifest
import com.drameto.desktop.ui.Button
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.MenuDivider
import com.drameto.desktop.ui.MenuHeader
import com.drameto.desktop.ui.MenuItem
import com.drameto.desktop.ui.TextButton
import com.drameto.desktop.ui.menuSurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The account menu: header, Manage account, Settings, the update entry and Sign out.
 *
 * @param onAccount Open the account page.
 */
@Composable
private fun accountMenuContent(
    email: String,
    onAccount: () -> Unit,
    onSettings: () -> Unit,
    onAbout: () -> Unit,
    scope: CoroutineScope,
    openState: MutableState<Boolean>,
    updateState: State<UpdateManifest.Payload?>,
    checkingState: MutableState<Boolean>,
    signingOutState: MutableState<Boolean>,
) {
    Column(
        modifier = menuSurface(Modifier.width(K.accountMenuWidth)),
    ) {
        // A blank email is passed as a null subtitle rather than as an empty string.
        MenuHeader(
            title = "Klang account",
            subtitle = email.ifBlank { null },
            leading = { AccountMenuHeader(email = email) },
        )
        MenuDivider()
        MenuItem(
            label = "Manage account",
            icon = Icons.Rounded.Person,
            onClick = remember(onAccount) { { onAccount(); openState.value = false } },
        )
        MenuItem(
            label = "Settings",
            icon = Icons.Rounded.Settings,
            onClick = remember(onSettings) { { onSettings(); openState.value = false } },
        )
        val updateUpdate = updateState.value
        // When a payload is present, an accented install entry replaces the check entry, and
        // clicking it opens the about page.
        if (updateUpdate != null) {
            MenuItem(
                label = "Update to ${updateUpdate.version}",
                icon = Icons.Rounded.SystemUpdateAlt,
                accent = true,
                onClick = remember(onAbout) { { onAbout(); openState.value = false } },
            )
        } else {
            val checking = checkingState.value
            // While a check is running, the item is disabled and relabelled, so it cannot start a
            // second check.
            MenuItem(
                label = if (checking) "Checking…" else "Check for updates",
                icon = Icons.Rounded.Refresh,
                enabled = !checking,
                onClick = remember(scope, onAbout) { { checkUpdatesClick(scope, checkingState, openState, onAbout) } },
            )
        }
        MenuDivider()
        MenuItem(
            label = "Sign out",
            icon = Icons.AutoMirrored.Rounded.Logout,
            onClick = remember { { openState.value = false; signingOutState.value = true } },
        )
    }
}

/** The confirm button of the sign-out dialog: closes the dialog, then signs out. */
@Composable
private fun signOutDialogContent(onDismiss: () -> Unit, onSignOut: () -> Unit) {
    // The dialog is dismissed before onSignOut runs, so the dialog closes first and sign-out
    // follows.
    val handleSignOut = remember(onDismiss, onSignOut) { { onDismiss(); onSignOut() } }

    Button(onClick = handleSignOut) { Text("Sign out") }
}

/** The dismiss button of the sign-out dialog. */
@Composable
private fun signOutDialogDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Cancel") }
}

/** Submits the server dialog: marks it busy, clears the last problem and switches servers in [scope]. */
private fun serverDialogSubmit(
    scope: kotlinx.coroutines.CoroutineScope,
    busyState: MutableState<Boolean>,
    problemState: MutableState<String?>,
    addressState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    onDone: () -> Unit,
) {
    // These are set synchronously before the coroutine starts, so the form shows as busy, with no
    // old error, from the moment of the click.
    busyState.value = true; problemState.value = null
    scope.launch {
        val error = runCatching {
            // When forced returns null, the lambda returns this message early, and the message
            // becomes the error.
            val forced = ServerConfig.SelfHosted.forced(addressState.value)
                ?: return@runCatching "That isn't a valid server address."
            val config = SecureKeyValueStore.SECURE_PREF_SERVER_CONFIG
            // The new server is stored before signIn is called. If sign-in fails, the stored
            // server is replaced with ServerConfig.forCurrent().
            config.server = forced
            val failure = com.drameto.data.sync.SignInDriver.signIn(usernameState.value, passwordState.value)
            if (failure != null) {
                config.server = ServerConfig.forCurrent()
                failure.message()
            } else {
                onDone()
                null
            }
        }.getOrElse { it.message ?: "Couldn't change the server." }
        error?.let { problemState.value = it }
        // Because runCatching catches failures, busyState is cleared on every path.
        busyState.value = false
    }
}
