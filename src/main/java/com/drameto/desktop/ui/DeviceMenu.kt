/*
 * A device card's overflow menu opens a popup with a header and two actions. Picking an action
 * closes the popup and raises a flag, and that flag shows the rename or remove dialog. Each dialog
 * runs its suspend callback in its own coroutine scope and keeps a busy flag that disables both
 * buttons and outside dismissal while the call runs. On success the dialog closes; on failure it
 * shows the message under its text field. The callbacks default to calls on KlangConnect but can
 * be passed in, and removeProblem turns a failed removal into the text the user sees.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.connect.DeviceKind
import com.drameto.data.connect.KlangConnect
import com.drameto.data.sync.ApiError
import kotlinx.coroutines.launch

/**
 * The ⋯ menu on a device card: rename the device or remove it from the account.
 * Nothing is shown for this computer itself.
 */
@Composable
internal fun DeviceMenu(
    device: ConnectDevice,
    rename: suspend (String) -> Result<Unit> = { KlangConnect.rename(device.id, it) },
    remove: suspend (CharArray) -> Result<Unit> = { KlangConnect.remove(device.id, it) },
) {
    // No menu for this computer itself.
    if (device.isThis) return

    // These three flags are independent. Each menu action clears open before it sets its dialog
    // flag, so the popup and a dialog never show together.
    var open by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }

    Box {
        // Tapping the glyph only sets open. The popup clears it again through onDismissRequest or
        // through either menu item.
        Glyph(Icons.Rounded.MoreHoriz, "More for ${device.name}", size = 32.dp) { open = true }
        if (open) {
            Popup(
                popupPositionProvider = BelowRightEdge,
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                // The subtitle puts unreachable ahead of busy. A reachable phone with busy
                // "Playing" reads "Phone · Playing", and with busy null it reads "Phone · Ready".
                // An unreachable one always reads "Not open right now", whatever busy holds.
                Column(modifier = menuSurface(Modifier.width(260.dp))) {
                    // The device's name and state, with its kind shown as an icon.
                    MenuHeader(
                        title = device.name,
                        subtitle = "${when (device.kind) {
                            DeviceKind.PHONE -> "Phone"
                            DeviceKind.PC -> "PC"
                            DeviceKind.TV -> "TV"
                        }} · ${
                            if (!device.reachable) "Not open right now" else device.busy ?: "Ready"
                        }",
                    ) {
                        // The icon has no content description, since the subtitle already names
                        // the kind in words.
                        Box(
                            Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(K.ink.copy(alpha = 0.06f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                kindIcon(device.kind),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = K.ink,
                            )
                        }
                    }
                    MenuDivider()
                    MenuItem("Rename", Icons.Rounded.Edit) {
                        // The popup is closed first, so the dialog that opens next does not sit
                        // under it.
                        open = false
                        renaming = true
                    }
                    MenuDivider()
                    MenuItem(
                        "Remove from your account",
                        Icons.AutoMirrored.Rounded.Logout,
                        destructive = true,
                    ) {
                        // Same order as Rename: close the popup, then raise the dialog flag.
                        open = false
                        removing = true
                    }
                }
            }
        }
    }

    // The dialogs are composed outside the Box and the Popup. They stay on screen after open goes
    // false and the popup's content leaves composition.
    if (renaming) {
        // onSave maps the Result to null on success, or to a message on failure. A failure with no
        // message gives "Couldn't rename it: try again".
        RenameDialog(
            name = device.name,
            onDismiss = { renaming = false },
            onSave = { rename(it).exceptionOrNull()?.let { e -> "Couldn't rename it: ${e.message ?: "try again"}" } },
        )
    }
    if (removing) {
        // The remove callback is passed through unchanged. RemoveDialog itself turns a failure
        // into text with removeProblem, so a wrong-password error reads differently from other
        // errors.
        RemoveDialog(device.name, onDismiss = { removing = false }, remove = remove)
    }
}

/** Dialog to give a device a new name. */
@Composable
internal fun RenameDialog(
    name: String,
    onDismiss: () -> Unit,
    /** Returns the reason it didn't take, or null. */
    onSave: suspend (String) -> String?,
) {
    // Keying on name resets the draft when the dialog is recomposed with a different current name.
    var draft by remember(name) { mutableStateOf(name) }
    var saving by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Save is only enabled for a real change. With name "Den", a draft of " Den " trims to "Den"
    // and stays disabled, a draft of "   " is blank and stays disabled, and "Study" enables it.
    val canSave = !saving && draft.isNotBlank() && draft.trim() != name

    KlangDialog(
        onDismiss = { if (!saving) onDismiss() },
        confirm = {
            TextButton(
                onClick = {
                    saving = true
                    scope.launch {
                        // The trimmed draft is what gets saved. A null answer means success and
                        // closes the dialog; any other answer is shown under the field until the
                        // next keystroke clears it.
                        val failure = onSave(draft.trim())
                        if (failure == null) onDismiss() else problem = failure
                        // saving is cleared after either outcome, which enables Save and Cancel
                        // again after a failure.
                        saving = false
                    }
                },
                enabled = canSave,
            ) {
                Text(if (saving) "Saving…" else "Save")
            }
        },
        dismiss = {
            TextButton(onClick = onDismiss, enabled = !saving) {
                Text("Cancel")
            }
        },
        title = { Text("Rename") },
        content = {
            DialogTextField(
                value = draft,
                onValueChange = {
                    draft = it
                    problem = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true,
                isError = problem != null,
                supportingText = problem?.let { { Text(it) } },
            )
        },
        containerColor = K.menu,
        titleContentColor = K.ink,
        textContentColor = K.ink2,
    )
}

/** The reason removing another computer didn't go through. */
internal fun removeProblem(e: Throwable): String = when (e) {
    is ApiError.WrongKey,
    is ApiError.Unauthorized,
    -> "That password isn't right."
    else -> "Couldn't remove it: ${e.message ?: "try again"}"
}

/** Asks for the account password before removing another device. */
@Composable
private fun RemoveDialog(
    name: String,
    onDismiss: () -> Unit,
    /** Returns a failure when it didn't go through. */
    remove: suspend (CharArray) -> Result<Unit>,
) {
    // The password lives in state as a String and is turned into a fresh CharArray for each
    // attempt.
    var busy by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    KlangDialog(
        onDismiss = { if (!busy) onDismiss() },
        confirm = {
            TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        // The Result is reduced to a message or null. For example,
                        // ApiError.Unauthorized becomes "That password isn't right.", and a
                        // success stays null, which closes the dialog.
                        val failure = remove(password.toCharArray()).exceptionOrNull()?.let(::removeProblem)
                        if (failure == null) onDismiss() else problem = failure
                        // The field is emptied after every attempt, success or failure. Remove
                        // then stays disabled until the password is typed again, because the
                        // button needs a non-empty password.
                        password = ""
                        busy = false
                    }
                },
                enabled = !busy && password.isNotEmpty(),
            ) {
                Text(if (busy) "Removing…" else "Remove")
            }
        },
        dismiss = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text("Cancel")
            }
        },
        title = { Text("Remove") },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Remove $name? It will be signed out of your Klang account.")
                // This toggle is remembered inside the dialog content and starts hidden each time
                // the dialog opens. The eye icon flips it, and passwordLook(shown) switches the
                // field between masked and plain text.
                var shown by remember { mutableStateOf(false) }
                // The test tag on the inner field lets UI tests find and type into the password
                // box.
                DialogTextField(
                    value = password,
                    onValueChange = {
                        password = it
                        problem = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Password") },
                    singleLine = true,
                    isError = problem != null,
                    supportingText = problem?.let { { Text(it) } },
                    visualTransformation = passwordLook(shown),
                    trailingIcon = { PasswordEye(shown) { shown = !shown } },
                    fieldModifier = Modifier.testTag("device-password"),
                )
            }
        },
        tone = DialogTone.Danger,
        containerColor = K.menu,
        titleContentColor = K.ink,
        textContentColor = K.ink2,
    )
}
