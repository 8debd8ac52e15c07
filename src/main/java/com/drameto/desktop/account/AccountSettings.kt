package com.drameto.desktop.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.sync.Device
import com.drameto.data.sync.KeyRotationNotes
import com.drameto.data.sync.KlangAccount
import com.drameto.desktop.ui.DialogTone
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.RenameDialog
import com.drameto.desktop.ui.settings.Note
import kotlinx.coroutines.launch

private val Coral = Color(0xFFFF6B4A)

/**
 * Renders the account page from local state: bumping refresh reloads devices and key status, a
 * non-null signingOut or renaming opens its dialog, and the string in dialog picks which other
 * dialog shows. Actions report back by setting note.
 */
@Composable
fun KlangAccountPage() {
    val sync = DesktopAccountSync.current
    val scope = rememberCoroutineScope()
    val alert by sync.needsYou.collectAsState()
    val email = remember { sync.account.email() ?: "" }
    var devices by remember { mutableStateOf(listOf<Device>()) }
    // Acts only as a reload trigger. Any change re-runs the first LaunchedEffect, so callbacks
    // bump it after changes that alter the device list or the rotation state.
    var refresh by remember { mutableIntStateOf(0) }
    var signingOut by remember { mutableStateOf<AccountPages.DeviceRow?>(null) }
    // Key read by the when at the end of the page. null shows no dialog.
    var dialog by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var renaming by remember { mutableStateOf<AccountPages.DeviceRow?>(null) }
    // Stays null while unknown or when the query fails. Only an explicit false triggers the
    // recovery-phrase warning.
    var protectedRemovals by remember { mutableStateOf<Boolean?>(null) }
    var pending by remember { mutableStateOf(false) }
    var toUpdate by remember { mutableStateOf(listOf<String>()) }
    var keeping by remember { mutableStateOf(listOf<String>()) }

    LaunchedEffect(refresh) {
        // On failure the previous list is kept rather than cleared, so a transient error doesn't
        // empty the Devices card.
        devices = runCatching { sync.account.devices() }.getOrDefault(devices)
        protectedRemovals = runCatching { sync.account.removedDevicesProtected() }.getOrNull()
        pending = sync.account.rotationPending()
    }

    // Which devices still need an update and which keep access if the chosen device is
    // signed out. Recomputed when the target changes.
    LaunchedEffect(signingOut) {
        // Both lists fall back to empty when no device is targeted or the query fails, which
        // suppresses the matching warnings in the sign-out dialog.
        toUpdate = signingOut?.let { d ->
            runCatching { sync.account.devicesToUpdate(d.id).map { it.name } }.getOrNull()
        } ?: emptyList()
        keeping = signingOut?.let { d ->
            runCatching { sync.account.devicesKeepingAccess(d.id) }.getOrNull()
        } ?: emptyList()
    }

    androidx.compose.foundation.layout.Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Account row: initial, signed-in email and the sync alert.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(K.corner))
                .background(K.raised)
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Initial(email, 52)

            androidx.compose.foundation.layout.Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    email,
                    color = K.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )

                // Shown only while needsYou holds a value, and updates as that flow emits.
                alert?.let {
                    Text(
                        DesktopAccountSync.alertText(it),
                        color = K.coral,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        // Holds the latest action result. It stays until another action replaces it.
        note?.let { Note(it, K.ink2) }

        GroupLabel("Devices")
        val rows = AccountPages.deviceRows(devices)
        // The callbacks route each device row to the rename dialog, the sign-out dialog or the
        // link dialog.
        DevicesCard(rows, { renaming = it }, { signingOut = it }, { dialog = "link" })

        // Security: password, recovery phrase, and finishing a pending key change.
        GroupLabel("Security")
        // The third action is null unless a rotation is pending, so the finish option is only
        // wired up when there is something to finish.
        SecurityCard(
            { dialog = "password" },
            { dialog = "recovery" },
            { dialog = "pending" }.takeIf { pending },
        )

        // Sign out / delete account.
        GroupLabel("Leave")
        LeaveCard({ dialog = "signout" }, { dialog = "delete" })
        Note(AccountPages.accountLines(email, null).last())
    }

    renaming?.let { d ->
        val initial = d.name
        // Returns an error message for the dialog to show when renaming fails. On success it bumps
        // refresh to reload the names and returns null.
        RenameDialog(initial, { renaming = null }) { newName ->
            runCatching { sync.account.renameDevice(d.id, newName) }
                .exceptionOrNull()?.let { e -> "Couldn't rename it: ${e.message ?: "try again"}" }
                ?: run { refresh++; null }
        }
    }

    signingOut?.let { device ->
        // Warn when the removed device could still read what is saved next.
        val first = when {
            protectedRemovals == false ->
                " Make a “New recovery phrase” first, or ${device.name} can still read what you save next."
            toUpdate.isNotEmpty() ->
                " Update Klang on ${toUpdate.joinToString(", ")} first, or ${device.name} can still read what you save next."
            else -> ""
        }
        // Starts with a space because it is concatenated straight after the description and the
        // optional warning.
        val keep = if (keeping.isNotEmpty()) " ${KeyRotationNotes.keepingAccess(keeping)}" else ""
        // Dismissing the dialog clears the target, which also empties toUpdate and keeping, and
        // bumps refresh so the removed device drops out of the list.
        PasswordDialog(
            "Sign out ${device.name}?",
            "Everything will remain saved in your Klang Account.$first$keep",
            listOf("Password"),
            "Sign out",
            { signingOut = null; refresh++ },
            tone = DialogTone.Danger,
        ) { v ->
            // Typed passwords are handed over as char arrays and zeroed afterwards.
            val chars = arrayOf(v[0]).map { it.toCharArray() }
            // The finally block zero-fills the char array even when removeDevice throws, so the
            // password copy is cleared on every path.
            val result = try {
                val pw = chars[0]
                sync.account.removeDevice(device.id, pw)
            } finally {
                chars.forEach { it.fill('\u0000') }
            }
            // An OUTDATED result re-queries the account-wide devicesToUpdate() without a device
            // id. If that query fails, it falls back to the list fetched when the dialog opened.
            val outdated = if (result == KlangAccount.Removal.OUTDATED) {
                runCatching { sync.account.devicesToUpdate().map { it.name } }.getOrDefault(toUpdate)
            } else {
                toUpdate
            }
            // The note reports the outcome. Returning null gives the dialog no error to show.
            note = KeyRotationNotes.removal(result, device.name, outdated)
            null
        }
    }

    // Only one of these dialogs exists at a time, and each dismiss callback sets dialog back to
    // null.
    when (dialog) {
        "password" -> PasswordDialog(
            "Change password",
            "Your other devices stay signed in.",
            listOf("Current password", "New password", "New password again"),
            "Change",
            { dialog = null },
            confirmLast = true,
        ) { v ->
            val chars = arrayOf(v[0], v[1]).map { it.toCharArray() }
            // Only the first two fields reach changePassword. The third is the repeat entry that
            // confirmLast covers.
            try {
                val old = chars[0]
                val newPassword = chars[1]
                sync.account.changePassword(old, newPassword)
            } finally {
                chars.forEach { it.fill('\u0000') }
            }
            // Set only after changePassword returns. If it throws, the note is left unchanged.
            note = "Password changed. Your other devices stay signed in."
            null
        }
        "recovery" -> PasswordDialog(
            "New recovery phrase",
            "Shows 12 new words; the old ones stop working.",
            listOf("Password"),
            "Change",
            { dialog = null; refresh++ },
            shownAs = { phrase -> RecoveryWordsShown(phrase) },
        ) { v ->
            val chars = arrayOf(v[0]).map { it.toCharArray() }
            // The try expression is the lambda's value, so the new phrase goes to the result slot,
            // which renders it as text.
            try {
                val pw = chars[0]
                sync.account.newRecoveryCode(pw)
            } finally {
                chars.forEach { it.fill('\u0000') }
            }
        }
        "delete" -> PasswordDialog(
            "Delete Klang account",
            "Removes your library from Klang's server and signs out every device. This can't be undone.",
            listOf("Password"),
            "Delete account",
            { dialog = null },
            tone = DialogTone.Danger,
        ) { v ->
            val chars = arrayOf(v[0]).map { it.toCharArray() }
            try {
                val pw = chars[0]
                // Goes through sync rather than sync.account, unlike the other actions.
                sync.deleteAccount(pw)
            } finally {
                chars.forEach { it.fill('\u0000') }
            }
            null
        }
        "link" -> LinkDeviceDialog { dialog = null; refresh++ }
        "signout" -> SignOutDialog({ dialog = null }) {
            // Runs in the page's coroutine scope because the sign-out callback itself is not a
            // coroutine.
            scope.launch { sync.signOut() }
        }
        "pending" -> PasswordDialog(
            "Protect my library",
            "A device was removed but your library's new key isn't in place yet. Type your password to finish.",
            listOf("Password"),
            "Finish",
            { dialog = null; refresh++ },
        ) { v ->
            val chars = arrayOf(v[0]).map { it.toCharArray() }
            val r = try {
                val pw = chars[0]
                sync.account.finishPendingRotation(pw)
            } finally {
                chars.forEach { it.fill('\u0000') }
            }
            // The rotation result becomes the page note through rotationNote.
            note = rotationNote(r)
            null
        }
    }
}
