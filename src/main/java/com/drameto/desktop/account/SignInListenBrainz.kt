/*
 * Tries the token held in state and reports the result through the other two states. The dialog
 * closes only on success.
 */
package com.drameto.desktop.account

import androidx.compose.runtime.MutableState
import com.drameto.data.listenbrainz.ListenBrainz

/** Connect a ListenBrainz account by signing in with the user token. */
internal suspend fun signInListenBrainz(
    token: MutableState<String>,
    listenBrainzDialog: MutableState<Boolean>,
    error: MutableState<String>,
) {
    ListenBrainz.signIn(token.value)
        .onSuccess {
            // The error state is not cleared here on success.
            listenBrainzDialog.value = false
        }
        .onFailure { cause ->
            error.value = cause.message ?: "That token didn't work."
        }
}
