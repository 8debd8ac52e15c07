/*
 * The pointer modifiers every screen uses: the kit's clickable (foundation's, with the hand
 * cursor over anything that can be clicked), the hand cursor alone, and a right-click hook that
 * reports the press in window coordinates for the context menus.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.clickable as foundationClickable

/** Fully transparent, for fills that are off. */
val transparent: Color = Color.Transparent

/** The hand cursor while the pointer is over this element, unless [enabled] is false. */
fun Modifier.handCursor(enabled: Boolean = true): Modifier =
    if (enabled) pointerHoverIcon(PointerIcon.Hand) else this

/**
 * Foundation's clickable with the hand cursor while enabled. [label] is the click's accessible
 * action label.
 */
fun Modifier.clickable(
    enabled: Boolean = true,
    label: String? = null,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier = handCursor(enabled).foundationClickable(enabled, label, role, onClick = onClick)

/** The same with the caller's own interaction source and indication (null for none). */
fun Modifier.clickable(
    interactionSource: MutableInteractionSource?,
    indication: Indication?,
    enabled: Boolean = true,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier = handCursor(enabled)
    .foundationClickable(interactionSource, indication, enabled, role = role, onClick = onClick)

/**
 * Calls [onMenu] on every right press, with the press position in window (root) coordinates, so
 * a menu can open where the pointer is.
 */
fun Modifier.onRightClick(onMenu: (Offset) -> Unit): Modifier = composed {
    val spot = remember { WindowSpot() }
    // The pointer loop starts once; the latest callback is read at each press.
    val latest by rememberUpdatedState(onMenu)
    onGloballyPositioned { spot.coords = it }
        .pointerInput(Unit) { awaitPointerEventScope { awaitSecondaryPress({ latest(it) }, spot) } }
}
