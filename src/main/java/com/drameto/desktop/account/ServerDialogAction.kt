/*
 * Submits the server dialog by connecting with the trimmed address and user name, then either
 * calls onDone or shows the failure message.
 */
package com.drameto.desktop.account

import androidx.compose.runtime.MutableState

import com.drameto.data.subsonic.Subsonic

private suspend fun serverDialogAction(
    address: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
    onDone: () -> Unit,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val url = address.value.trim()
    val name = user.value.trim()
    // The password is passed as typed, without trimming.
    val pass = password.value
    Subsonic.connect(url, name, pass).fold(
        onSuccess = { onDone() },
        onFailure = { problem.value = it.message ?: "Couldn't connect" },
    )
    busy.value = false
}
