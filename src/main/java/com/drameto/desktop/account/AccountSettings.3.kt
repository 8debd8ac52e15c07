/*
 * Builds the account settings cards as stateless Compose views for devices, security, and signing
 * out or deleting the account. Each card is a SettingsCard made of SettingsRows, with a CardDivider
 * between rows. Every button only calls a lambda that the caller passes in, so nothing here holds
 * state or talks to the account itself. Device rows get their icon, title and status line from the
 * AccountPages helpers. rotationNote turns a KlangAccount.Removal result into the sentence shown
 * to the user.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.drameto.data.sync.KlangAccount
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.settings.CardDivider
import com.drameto.desktop.ui.settings.SettingsButton
import com.drameto.desktop.ui.settings.SettingsCard
import com.drameto.desktop.ui.settings.SettingsRow

/** Мелкая плашка иконки в строке. */
@Composable
private fun Tile(icon: ImageVector, tint: Color = K.ink2) {
    // Draws a 36dp square with 8dp rounded corners on K.raised2 and centres an 18dp icon in it.
    // The tint defaults to K.ink2.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(K.raised2),
        contentAlignment = Alignment.Center,
    ) {
        // The null content description makes the icon decorative, so accessibility services skip
        // it.
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = tint)
    }
}

/** Карточка со списком устройств аккаунта. */
@Composable
fun DevicesCard(
    rows: List<AccountPages.DeviceRow>,
    onRename: (AccountPages.DeviceRow) -> Unit,
    onSignOut: (AccountPages.DeviceRow) -> Unit,
    onLink: () -> Unit,
) {
    SettingsCard {
        // This explanation row is always shown. With an empty list, the card shows only this row,
        // a divider and the link row.
        SettingsRow(Icons.Outlined.Info, "What is this",
            "Each row is a browser or device signed in to your account. " +
                    "You can remove the ones you no longer use.")
        // A divider goes before every device, which separates the first device from the
        // explanation and each later device from the one above it.
        for (row in rows) {
            CardDivider()
            Row(
                Modifier.fillMaxWidth().padding(horizontal = K.spacing5, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Tile(AccountPages.deviceIcon(row))
                Spacer(Modifier.width(K.spacing3))
                // The weight(1f) gives the text column only the width the tile and buttons leave
                // over. Long titles and statuses are then cut to one line with an ellipsis, and
                // the buttons keep their full size.
                Column(Modifier.weight(1f)) {
                    Text(AccountPages.deviceTitle(row), style = K.body, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    // deviceStatus receives the whole list as well as the row, so a device's
                    // status can depend on the other devices. A null result leaves the row with
                    // only its title.
                    val status = AccountPages.deviceStatus(rows, row)
                    if (status != null) Text(status, style = K.meta,
                        color = K.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.width(K.spacing3))
                // Both buttons pass the row itself to the caller, which decides what renaming or
                // removing does.
                SettingsButton("Rename") { onRename(row) }
                Spacer(Modifier.width(K.spacing2))
                SettingsButton("Remove", danger = true) { onSignOut(row) }
            }
        }
        // This closing divider separates the last device, or the explanation row when there are no
        // devices, from the link row.
        CardDivider()
        SettingsRow(Icons.Outlined.PhoneAndroid, "Link another device",
            "Time it to the countdown on the new device.") {
            SettingsButton("Link a device", onClick = onLink)
        }
    }
}

/** Пояснение к результату удаления устройства. */
internal fun rotationNote(r: KlangAccount.Removal): String = when (r) {
    KlangAccount.Removal.ROTATED ->
        "Your library has a new key. Devices you removed can't read anything saved from now on."
    KlangAccount.Removal.NO_RECOVERY -> "Make a “New recovery phrase” first."
    KlangAccount.Removal.OUTDATED -> "Update Klang on your other devices first."
    KlangAccount.Removal.PENDING -> "Your devices changed meanwhile. Try again in a moment."
    else -> "Klang has to be syncing on this PC first."
}

/** Карточка безопасности: пароль, фраза восстановления и устройства, ожидающие удаления. */
@Composable
fun SecurityCard(onPassword: () -> Unit, onRecovery: () -> Unit, onPending: (() -> Unit)? = null) {
    SettingsCard {
        // The pending row and its divider appear only when a callback is given. With the default
        // null, the card starts at Change password.
        if (onPending != null) {
            SettingsRow(Icons.Outlined.Search, "Devices waiting to be removed",
                "Your account still has its old key for these — now's the time.") {
                SettingsButton("Review", onClick = onPending)
            }
            CardDivider()
        }
        SettingsRow(Icons.Outlined.VpnKey, "Change password",
            "Past sessions stay signed in — removing an old device is the way to revoke.") {
            SettingsButton("Change", onClick = onPassword)
        }
        CardDivider()
        SettingsRow(Icons.Outlined.Shield, "Your recovery phrase",
            "Save a new one if yours is gone or seen by someone else.") {
            SettingsButton("New recovery phrase", onClick = onRecovery)
        }
    }
}

/** Карточка выхода из аккаунта и его удаления. */
@Composable
fun LeaveCard(onSignOut: () -> Unit, onDelete: () -> Unit) {
    SettingsCard {
        SettingsRow(Icons.Outlined.Search, "Sign out",
            "Switches off syncing here and forgets past sessions. Your library stays where it is.") {
            SettingsButton("Sign out", onClick = onSignOut)
        }
        CardDivider()
        SettingsRow(Icons.Outlined.Info, "Delete account",
            "For good. Klang keeps nothing — this is why we never ask you to check that it really happened.") {
            // Delete is the only button in this card marked danger, matching Remove in
            // DevicesCard.
            SettingsButton("Delete", danger = true, onClick = onDelete)
        }
    }
}
