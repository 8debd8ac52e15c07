/*
 * Runs the update check and catches any thrown error except cancellation, so a failed check
 * throws nothing to the caller. Both
 * outcomes clear the checking and open flags before reporting. A failure shows the error's
 * message, or a fixed text when it has none.
 */
package com.drameto.desktop.account

import androidx.compose.runtime.MutableState
import com.drameto.desktop.DesktopUpdater
import com.drameto.desktop.ui.Toasts
import kotlin.coroutines.cancellation.CancellationException

/**
 * Check whether a newer build exists. With an update, open the About page;
 * without, confirm the app is current. A failed check reports a plain reason
 * and opens nothing.
 */
internal suspend fun checkForUpdates(
    checking: MutableState<Boolean>,
    open: MutableState<Boolean>,
    onAbout: () -> Unit,
) {
    runCatching { DesktopUpdater.check(true) }
        .onSuccess { version ->
            checking.value = false
            open.value = false
            // A non-null version means a newer build was found.
            if (version != null) onAbout() else Toasts.show("You have the latest version")
        }
        .onFailure { error ->
            if (error is CancellationException) throw error
            checking.value = false
            open.value = false
            Toasts.show(error.message ?: "Couldn't check for updates")
        }
}
