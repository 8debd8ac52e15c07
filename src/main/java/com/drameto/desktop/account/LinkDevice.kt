/*
 * Runs a two-step link, one step per call. With no stored request it claims one by code. Otherwise
 * it approves the stored request and calls onDone.
 */
package com.drameto.desktop.account

import androidx.compose.runtime.MutableState
import com.drameto.data.sync.ApiError
import com.drameto.data.sync.KlangAccount
import com.drameto.data.sync.LinkRequest

/**
 * Link this device to the account. `request` holds the claimed request after
 * step one and is null before it.
 */
internal suspend fun linkDevice(
    account: KlangAccount,
    onDone: () -> Unit,
    request: MutableState<LinkRequest?>,
    code: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val claimed = request.value
        if (claimed == null) {
            request.value = account.claimLink(code.value)
        } else {
            // If approval throws, the claimed request stays stored, so the next call retries
            // approval instead of claiming again.
            account.approveLink(claimed)
            onDone()
        }
    } catch (cause: Throwable) {
        error.value = if (cause is ApiError.NotFound) {
            "That code isn't waiting for a device. " +
                "Check it, or get a new code on the other device."
        } else {
            WelcomeModel.messageFor(cause)
        }
    } finally {
        // Busy is cleared whether the step succeeds or fails.
        busy.value = false
    }
}
