/*
 * The kit's buttons: text, filled and outlined pills that take their look from the dialog role
 * in force (so inside a KlangDialog they follow its tone and claim Enter), a round icon button,
 * the settings-style PillButton, filter chips, the coral play disc and the small text buttons of
 * the transport rows ("-15", "1.5×").
 */
package com.drameto.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A quiet pill: the dialog slot's role inside a [KlangDialog], ghost elsewhere. */
@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = DialogPill(LocalDialogRole.current ?: DialogRole.Ghost, onClick, modifier, enabled, content)

/** A filled pill: the dialog slot's role inside a [KlangDialog], accent elsewhere. */
@Composable
fun Button(onClick: () -> Unit, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
    DialogPill(LocalDialogRole.current ?: DialogRole.Accent, onClick, Modifier, enabled, content)

/** A ghost pill with a hairline border, for secondary actions beside each other. */
@Composable
fun OutlinedButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) =
    DialogPill(
        DialogRole.Ghost, onClick,
        Modifier.border(1.dp, K.ink.copy(alpha = 0.2f), RoundedCornerShape(20.dp)), true, content,
    )

/** The kinds of [KlangButton]: the coral main action or a quiet one. */
enum class ButtonType { Primary, Secondary }

/** A pill button in the dialog look: accent for [ButtonType.Primary], ghost otherwise. */
@Composable
fun KlangButton(onClick: () -> Unit, type: ButtonType = ButtonType.Primary, content: @Composable RowScope.() -> Unit) =
    DialogPill(
        if (type == ButtonType.Primary) DialogRole.Accent else DialogRole.Ghost,
        onClick, Modifier, true, content,
    )

/** A 36 dp round target for one icon, with a faint hover fill; the icon tints to ink. */
@Composable
fun IconButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    Box(
        Modifier.size(36.dp).clip(CircleShape)
            .background(if (hovered) Menus.hoverFill else Color.Transparent)
            .hoverable(source)
            .clickable(source, indication = null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        CompositionLocalProvider(LocalContentColor provides K.ink, content = content)
    }
}

/** A raised 32 dp pill with a bold label, as on settings rows and page heads. */
@Composable
fun PillButton(label: String, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    Box(
        Modifier.height(32.dp).clip(RoundedCornerShape(16.dp))
            .background(if (hovered) K.divider else K.raised2)
            .hoverable(source)
            .clickable(source, indication = null, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = K.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** A filter chip: ink fill when [selected], raised otherwise. */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    Box(
        Modifier.height(32.dp).clip(RoundedCornerShape(16.dp))
            .background(
                when {
                    selected -> K.ink
                    hovered -> K.divider
                    else -> K.raised2
                },
            )
            .hoverable(source)
            .clickable(source, indication = null, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label, color = if (selected) K.panel else K.ink, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1,
        )
    }
}

/** The round coral play button of [size], growing a little under the pointer. */
@Composable
fun PlayDisc(size: Dp, contentDescription: String, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        when { pressed -> .95f; hovered -> 1.04f; else -> 1f }, label = "play disc",
    )
    Box(
        Modifier.size(size)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(CircleShape)
            .background(if (hovered) K.coralHover else K.coral)
            .hoverable(source)
            .clickable(source, indication = null, role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes half the disc: 20 dp in a 40 dp disc.
        Icon(Icons.Rounded.PlayArrow, null, Modifier.size(size * 0.5f), tint = K.onCoral)
    }
}

/** A small bold text button such as "-15" or "1.5×", with [label] as its tooltip and name. */
@Composable
fun SkipText(text: String, label: String, color: Color = K.ink2, onClick: () -> Unit) {
    Tip(label) {
        Box(
            Modifier.size(32.dp).clip(CircleShape)
                .clickable(label = label, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/** The playback speeds the speed button steps through, slowest first. */
private val Speeds = listOf(0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

/** A speed as the button shows it: 1f reads "1×", 1.25f reads "1.25×". */
fun speedLabel(speed: Float): String =
    "%.2f".format(java.util.Locale.ROOT, speed).trimEnd('0').trimEnd('.') + "×"

/** The speed after [speed]: the next step up, back to the slowest after the fastest. */
fun nextSpeed(speed: Float): Float = Speeds.firstOrNull { it > speed + 0.001f } ?: Speeds.first()
