/*
 * Handles a password dialog's submit by sending the entered values to request. A non-null answer
 * goes into result and a null answer dismisses the dialog. A wrong-key or unauthorized error shows
 * wrongText, and any other error shows a general message.
 */
package com.drameto.desktop.account

import androidx.compose.runtime.MutableState

import com.drameto.data.sync.ApiError

internal suspend fun passwordDialogAction(
    request: suspend (List<String>) -> String?,
    values: List<MutableState<String>>,
    onDismiss: () -> Unit,
    wrongText: String,
    confirmLast: Boolean,
    result: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val entered = values.map { it.value }
        // With confirmLast set, the final field only repeats an entry and is not sent, so three
        // fields send the first two.
        val answer =
            request(
                if (confirmLast) entered.dropLast(1) else entered,
            )
        if (answer == null) {
            onDismiss()
        } else {
            result.value = answer
        }
    } catch (e: Throwable) {
        error.value = if (e is ApiError.WrongKey || e is ApiError.Unauthorized) wrongText else WelcomeModel.messageFor(e)
    } finally {
        // Clearing busy in finally resets it on an answer, a dismiss or a failure alike.
        busy.value = false
    }
}
