/*
 * Saves the draft through onSave, treating a null answer as success; any returned text becomes the
 * shown problem.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.MutableState

/** Saves the trimmed name, then closes when the save reports no problem and
 *  stays open otherwise. */
internal suspend fun renameDialogSave(
    onSave: suspend (String) -> String?,
    onDismiss: () -> Unit,
    draft: MutableState<String>,
    problem: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // Surrounding spaces are dropped, so "  Mix " saves as "Mix".
    val name = draft.value.trim()
    problem.value = onSave(name)
    saving.value = false
    if (problem.value == null) onDismiss()
}
