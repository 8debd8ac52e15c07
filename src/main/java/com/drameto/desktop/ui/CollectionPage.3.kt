/*
 * Shows a single-line bold text field for renaming, starting from the given name and taking focus
 * once it appears. Every way of finishing goes through onDone: Enter, the keyboard done action and
 * losing focus pass the current text, while Escape passes null to cancel.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RenameField(name: String, onDone: (String?) -> Unit) {
    var text by remember { mutableStateOf(name) }
    val focus = remember { FocusRequester() }
    // Records whether focus was ever gained, so the unfocused state reported before requestFocus
    // takes effect is not treated as the user leaving the field.
    var focused by remember { mutableStateOf(false) }
    // Keyed on Unit, so focus is requested once on entering composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    BasicTextField(
        value = text, onValueChange = { text = it },
        textStyle = TextStyle(color = K.ink, fontSize = 48.sp, fontWeight = FontWeight.ExtraBold),
        singleLine = true,
        cursorBrush = SolidColor(K.ink),
        keyboardActions = KeyboardActions(onDone = { onDone(text) }),
        modifier = Modifier.fillMaxWidth().focusRequester(focus)
            .onFocusChanged { if (focused && !it.isFocused) onDone(text); focused = it.isFocused }
            .onKeyEvent { e ->
                when (e.key) {
                    // Returning true consumes the key so it goes no further.
                    Key.Enter -> { onDone(text); true }
                    Key.Escape -> { onDone(null); true }
                    else -> false
                }
            },
    )
}
