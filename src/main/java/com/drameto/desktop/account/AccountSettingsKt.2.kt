/*
 * Builds the dialog for connecting a Subsonic music server: a title, a form with address, username
 * and password fields, and Connect and Done buttons. The caller owns the MutableState holders and
 * passes the same ones to the form and to the Connect button. Text typed into the form therefore
 * reaches the connect call. Any problem text that call stores in problem then shows under the
 * fields.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.subsonic.Subsonic
import com.drameto.desktop.ui.Button
import com.drameto.desktop.ui.DialogTextField
import com.drameto.desktop.ui.Menus
import com.drameto.desktop.ui.PasswordEye
import com.drameto.desktop.ui.TextButton
import com.drameto.desktop.ui.passwordLook
import kotlinx.coroutines.CoroutineScope

/**
 * Address and user must contain non-space text, but a password of only spaces is accepted because
 * only isNotEmpty is checked.
 */
@Composable
internal fun ConnectButton(
    scope: CoroutineScope,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    address: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
    problem: MutableState<String?>,
) {
    // Connect needs an address, a user and a password, and stays off while a connection is running.
    Button(
        onClick = {
            serverDialogSubmit(scope, busy, problem, address, user, password, onDone)
        },
        enabled = !busy.value &&
            address.value.isNotBlank() && user.value.isNotBlank() && password.value.isNotEmpty(),
    ) {
        // The label follows busy, so while a connection runs the button reads "Connecting…" and is
        // also disabled.
        Text(if (busy.value) "Connecting…" else "Connect")
    }
}

@Composable
internal fun DoneButton(onDone: () -> Unit) {
    // Done only calls onDone and never starts a connection.
    TextButton(onClick = onDone) {
        Text("Done")
    }
}

@Composable
internal fun ServerDialogTitle(current: Subsonic.Server?) {
    // A non-null current server selects the "Change" wording, and null selects "Connect".
    Text(if (current != null) "Change your music server" else "Connect your music server")
}

@Composable
internal fun ServerDialogForm(
    address: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
    problem: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Navidrome, Gonic, Airsonic and other Subsonic servers. Klang looks each song up on it and plays its copy when it's the best one.")
        DialogTextField(
            value = address.value,
            onValueChange = { address.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Server address") },
            placeholder = { Text("https://music.example.com") },
            singleLine = true,
        )
        DialogTextField(value = user.value, onValueChange = { user.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
        // The show-password flag is kept here, not by the caller, so it survives recomposition and
        // starts hidden each time the form first appears.
        val showPassword = remember { mutableStateOf(false) }
        DialogTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            singleLine = true, visualTransformation = passwordLook(showPassword.value),
            trailingIcon = {
                PasswordEye(shown = showPassword.value, onToggle = { showPassword.value = !showPassword.value })
            },
        )
        // A null problem shows nothing, and any string appears in the danger colour at 13sp.
        problem.value?.let { Text(it, color = Menus.danger, fontSize = 13.sp) }
    }
}
