/*
 * Builds the account menu, the buttons of the sign-out confirmation dialog and the server-switch
 * submit routine. Menu items share open: each runs its callback and then sets open to
 * false, while Sign out only sets signingOut so the dialog can confirm first. The update
 * entry depends on update and checking. Server submission runs in a coroutine and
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
internal fun accountPopupContent(
    email: String,
    onAccount: () -> Unit,
    onSettings: () -> Unit,
    onAbout: () -> Unit,
    scope: CoroutineScope,
    open: MutableState<Boolean>,
    update: State<UpdateManifest.Payload?>,
    checking: MutableState<Boolean>,
    signingOut: MutableState<Boolean>,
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
            onClick = remember(onAccount) { { onAccount(); open.value = false } },
        )
        MenuItem(
            label = "Settings",
            icon = Icons.Rounded.Settings,
            onClick = remember(onSettings) { { onSettings(); open.value = false } },
        )
        val updateUpdate = update.value
        // When a payload is present, an accented install entry replaces the check entry, and
        // clicking it opens the about page.
        if (updateUpdate != null) {
            MenuItem(
                label = "Update to ${updateUpdate.version}",
                icon = Icons.Rounded.SystemUpdateAlt,
                accent = true,
                onClick = remember(onAbout) { { onAbout(); open.value = false } },
            )
        } else {
            val checkingNow = checking.value
            // While a check is running, the item is disabled and relabelled, so it cannot start a
            // second check.
            MenuItem(
                label = if (checkingNow) "Checking…" else "Check for updates",
                icon = Icons.Rounded.Refresh,
                enabled = !checkingNow,
                onClick = remember(scope, onAbout) { { checkUpdatesClick(scope, checking, open, onAbout) } },
            )
        }
        MenuDivider()
        MenuItem(
            label = "Sign out",
            icon = Icons.AutoMirrored.Rounded.Logout,
            onClick = remember { { open.value = false; signingOut.value = true } },
        )
    }
}

/** The confirm button of the sign-out dialog: closes the dialog, then signs out. */
@Composable
internal fun signOutDialogContent(onDismiss: () -> Unit, onSignOut: () -> Unit) {
    // The dialog is dismissed before onSignOut runs, so the dialog closes first and sign-out
    // follows.
    val handleSignOut = remember(onDismiss, onSignOut) { { onDismiss(); onSignOut() } }

    Button(onClick = handleSignOut) { Text("Sign out") }
}

/** The dismiss button of the sign-out dialog. */
@Composable
internal fun signOutDialogDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Cancel") }
}

/** Submits the server dialog: marks it busy, clears the last problem and switches servers in [scope]. */
internal fun serverDialogSubmit(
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
            com.drameto.data.subsonic.Subsonic.connect(addressState.value.trim(), usernameState.value.trim(), passwordState.value)
                .fold(onSuccess = { onDone(); null }, onFailure = { it.message ?: "Couldn't connect" })
        }.getOrElse { it.message ?: "Couldn't change the server." }
        error?.let { problemState.value = it }
        // Because runCatching catches failures, busyState is cleared on every path.
        busyState.value = false
    }
}
