/*
 * Draws the window's top strip with a wordmark and three caption buttons, and turns presses on the
 * strip into window moves or maximise toggles. TitleStrip keeps a maximized flag that a
 * WindowStateListener refreshes from the frame's extended state, so the middle button swaps icon
 * and label however the window changes size. Each CaptionButton forwards its click to a
 * DesktopWindow action.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CropSquare
import androidx.compose.material.icons.rounded.FilterNone
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.desktop.DesktopWindow
import com.drameto.desktop.WindowsFrame

import java.awt.event.WindowStateListener

/** Height of the custom title strip. */
val TitleStripHeight: Dp = 32.dp

/**
 * The custom title strip painted across the top of the window: the app name on the left and
 * the caption buttons (minimise, maximise/restore, close) at its right edge.
 *
 * The strip is draggable and double-click-maximises via [windowDrag]. Hovering a caption button
 * lights it up: a subtle ink wash for minimise and maximise, and red for close.
 */
@Composable
fun TitleStrip() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(TitleStripHeight)
            .windowDrag(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // App wordmark; takes the remaining width so the caption buttons sit at the right edge.
        Text(
            text = "Klang",
            modifier = Modifier.padding(start = 16.dp).weight(1f),
            color = K.ink3,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // Track maximise state so the button can flip between maximise/restore; a window
        // state listener keeps it in sync with the frame.
        var maximized by remember { mutableStateOf(isMaximized()) }
        // Keyed on Unit, so the listener is added once when the strip enters composition.
        // onDispose removes that same instance, so the frame stops writing into this state after
        // the strip leaves. The window is read once here, so if it is null nothing is registered.
        DisposableEffect(Unit) {
            val w = DesktopWindow.window
            val l = WindowStateListener { maximized = isMaximized() }
            w?.addWindowStateListener(l)
            onDispose { w?.removeWindowStateListener(l) }
        }

        CaptionButton(icon = Icons.Rounded.Remove, label = "Minimise", danger = false) {
            DesktopWindow.minimize()
        }
        CaptionButton(
            icon = if (maximized) Icons.Rounded.FilterNone else Icons.Rounded.CropSquare,
            label = if (maximized) "Restore" else "Maximise",
            danger = false,
        ) {
            // The icon does not swap here; it changes only once the state listener sees the
            // frame's new extended state.
            DesktopWindow.toggleMaximize()
        }
        CaptionButton(icon = Icons.Rounded.Close, label = "Close", danger = true) {
            DesktopWindow.close()
        }
    }
}

/** True when the window is maximised horizontally or vertically. */
private fun isMaximized(): Boolean {
    // With no window there is no frame to query, so the strip reports not maximised.
    val frame = DesktopWindow.window ?: return false
    return (frame.extendedState and java.awt.Frame.MAXIMIZED_BOTH) != 0
}

/**
 * Drag the title strip to move the window; a second press within 400 ms maximises/restores.
 * Only active when [DesktopWindow.drawsFrame] is set.
 */
fun Modifier.windowDrag(): Modifier =
    if (!DesktopWindow.drawsFrame) this
    else pointerInput(Unit) {
        // Declared outside awaitEachGesture so the time of one press carries over to the next
        // gesture within the same pointerInput block.
        var lastDown = 0L
        awaitEachGesture {
            // requireUnconsumed = true ignores a press that a handler deeper in the tree has
            // already consumed.
            val down = awaitFirstDown(requireUnconsumed = true)
            val now = System.currentTimeMillis()
            // For example, a press at 1000 ms sets lastDown to 1000 and starts a drag. A press at
            // 1300 ms is 300 ms later and toggles. Resetting lastDown to 0 makes a third press at
            // 1500 ms start a drag instead of toggling back.
            if (now - lastDown < 400) { DesktopWindow.toggleMaximize(); lastDown = 0L }
            else { lastDown = now; WindowsFrame.startDrag() }
            // Marks the press as handled for pointer handlers further up the tree.
            down.consume()
        }
    }

@Composable
private fun CaptionButton(
    icon: ImageVector,
    label: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // One source feeds both hoverable and clickable, so the hover flag reflects pointer movement
    // over the whole button. Because indication is null, the background colour is the only
    // feedback.
    val source = remember { MutableInteractionSource() }
    val hover by source.collectIsHoveredAsState()
    Box(
        modifier = Modifier
            .width(46.dp)
            .fillMaxHeight()
            .background(
                when {
                    // Hover is checked first, so a close button the pointer is not over stays
                    // transparent. danger only picks the red over the faint ink wash.
                    !hover -> Color.Transparent
                    danger -> Color(0xFFC42B1C)
                    else -> K.ink.copy(alpha = 0.08f)
                }
            )
            .hoverable(source)
            .clickable(
                interactionSource = source,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon turns white only on a hovered close button, where it sits on the red fill.
        // Every other case keeps the ink2 tint.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(16.dp),
            tint = if (hover && danger) Color.White else K.ink2,
        )
    }
}
