/*
 * Renders the account avatar button and the menu popup it opens, with a sign-out confirmation
 * dialog. The open, checking and signing-out flags live here as MutableState objects and go to
 * accountPopupContent unwrapped, so the popup can close itself or start sign-out by writing them.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.drameto.desktop.DesktopUpdater
import com.drameto.desktop.ui.BelowRightEdge
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.KlangTheme
import com.drameto.desktop.ui.clickable
import kotlinx.coroutines.launch

// Account avatar button; a click opens the account menu in a popup anchored below it.
@Composable
fun AccountButton(onAccount: () -> Unit, onSettings: () -> Unit, onAbout: () -> Unit = onSettings) {
    // Read once, since remember has no keys, so a later change of account email is not picked up;
    // a null email becomes empty.
    val email = remember { DesktopAccountSync.current.account.email().orEmpty() }
    // Passed on as a State rather than a value, so the popup recomposes when the updater's
    // availability changes.
    val update = DesktopUpdater.available.collectAsState()
    val scope = rememberCoroutineScope()
    // The MutableState object is kept alongside the delegate so the popup content can set it to
    // false.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    val checking = remember { mutableStateOf(false) }
    val signingOutState = remember { mutableStateOf(false) }
    var signingOut by signingOutState

    Box(Modifier) {
        Box(
            Modifier.size(36.dp).clip(CircleShape)
                .background(if (KlangTheme.current.dark) Color.Black else K.raised2)
                .clickable(role = Role.Button) { open = true }
                .padding(4.dp),
            contentAlignment = Alignment.TopStart,
        ) { Initial(email, 28) }

        // The popup is composed only while open; focusable lets it take key input, and any dismiss
        // request clears the flag.
        if (open) Popup(
            popupPositionProvider = BelowRightEdge,
            onDismissRequest = { open = false },
            properties = PopupProperties(focusable = true),
        ) {
            accountPopupContent(
                email = email, onAccount = onAccount, onSettings = onSettings, onAbout = onAbout,
                scope = scope, open = openState, update = update,
                checking = checking, signingOut = signingOutState,
            )
        }
    }
    // Placed outside the popup so the dialog survives the popup closing; sign-out runs in the
    // button's own coroutine scope.
    if (signingOut) SignOutDialog({ signingOut = false }) { scope.launch { signOutAccount() } }
}
