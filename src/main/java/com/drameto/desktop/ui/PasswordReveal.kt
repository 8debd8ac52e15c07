/*
 * Pairs a password field's masking with an eye toggle: passwordLook picks the transformation and
 * PasswordEye draws the button. Neither holds state, so the caller keeps the shown flag, passes it
 * to both and flips it in onToggle.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The eye toggle shown inline with a password field. "shown = false" means
 * the characters are masked, not that the eye is missing.
 */

/** [PasswordVisualTransformation] unless shown, where nothing hides. */
fun passwordLook(shown: Boolean): VisualTransformation =
    if (shown) VisualTransformation.None else PasswordVisualTransformation()

@Composable
fun PasswordEye(shown: Boolean, tint: Color = K.ink2, onToggle: () -> Unit) {
    // A 32 dp circle is clipped before clickable so the press feedback is round, around an 18 dp
    // icon; the click label names the action a click will take.
    Box(
        Modifier.size(32.dp).clip(CircleShape).clickable(
            label = if (shown) "Hide password" else "Show password",
            onClick = onToggle,
        ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon shows the action, not the state: when shown, the crossed-out eye offers hiding.
        Icon(
            if (shown) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            contentDescription = if (shown) "Hide password" else "Show password",
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
    }
}
