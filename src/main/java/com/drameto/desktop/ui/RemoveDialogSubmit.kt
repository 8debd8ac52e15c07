/*
 * Gives the typed password to the removal as a CharArray, then clears busy and either dismisses
 * the dialog or shows a message built by removeProblem from the failure.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.MutableState

/** Runs the removal and closes only on success; on failure the typed password
 *  survives so it can be corrected. */
internal suspend fun removeDialogSubmit(
    remove: suspend (CharArray) -> Result<Unit>,
    onDismiss: () -> Unit,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    // Hand over a CharArray and wipe it once the removal has answered.
    val chars = password.value.toCharArray()
    val result = try {
        remove(chars)
    } finally {
        chars.fill(' ')
    }
    val failure = result.exceptionOrNull()
    busy.value = false
    // A successful result dismisses the dialog and leaves problem untouched.
    if (failure == null) onDismiss() else problem.value = removeProblem(failure)
}
