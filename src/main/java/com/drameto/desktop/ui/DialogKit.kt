/*
 * Builds the app's modal dialog UI in Compose: a card shell, action pills, a text field and an
 * icon badge that share one look. The shell wraps each slot in composition locals, giving the
 * dismiss slot the Ghost role and the confirm slot a role from tone plus a DialogEnter through
 * LocalDialogEnter. A non-ghost pill writes its onClick into that DialogEnter every time it
 * composes, or null while disabled, and the card's key handler reads it on Enter. If several
 * non-ghost pills compose in the confirm slot, the last one wins. Outside a dialog both locals are
 * null, so a pill registers nothing.
 */
package com.drameto.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Role of the dialog button being composed (null outside a dialog). */
val LocalDialogRole = compositionLocalOf<DialogRole?> { null }

/** Enter action reported to the dialog shell's Enter-to-confirm handler. */
val LocalDialogEnter = compositionLocalOf<DialogEnter?> { null }

/**
 * App-wide dialog shell: a rounded card with a 24dp shadow and hairline border, optional
 * icon, 20sp title, 14sp body copy in ink2, and a right-aligned action row. Content comes
 * pre-styled: icons tint to ink, title and body copy are styled, and the confirm button
 * takes its role from [tone], so call sites never set content colours or the row alignment themselves.
 */
@Composable
fun KlangDialog(
    onDismissRequest: () -> Unit = {},
    confirmButton: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    tone: DialogTone = DialogTone.Accent,
    containerColor: Color = Color.Unspecified,
    iconContentColor: Color = Color.Unspecified,
    titleContentColor: Color = Color.Unspecified,
    textContentColor: Color = Color.Unspecified,
    properties: DialogProperties = DialogProperties(),
    // The shorter names many screens use for the same slots; a given one takes the place of its
    // long form (onDismiss of onDismissRequest, confirm/dismiss of the buttons, body or content of
    // text, titleColor/textColor of the content colours).
    onDismiss: (() -> Unit)? = null,
    confirm: (@Composable () -> Unit)? = null,
    dismiss: (@Composable () -> Unit)? = null,
    body: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    titleColor: Color = titleContentColor,
    textColor: Color = textContentColor,
) {
    val onDismissRequest = onDismiss ?: onDismissRequest
    val confirmButton = confirm ?: confirmButton
    val dismissButton = dismiss ?: dismissButton
    val text = body ?: content ?: text
    // One DialogEnter per dialog instance, kept across recompositions; the confirm pill writes
    // into it and the card's Enter handler reads it, so both must see this same object.
    val enter = remember { DialogEnter() }
    // Present animation: the card fades in on a faint scale-up instead of popping.
    val appear = remember { Animatable(0f) }
    // Keyed on Unit, so the 0 to 1 animation over 160 ms runs once when the dialog enters
    // composition and is not restarted by recomposition.
    LaunchedEffect(Unit) { appear.animateTo(1f, tween(160)) }
    // Only dismissOnBackPress and dismissOnClickOutside are taken from properties.
    // usePlatformDefaultWidth is forced off, so the 400 to 560 dp bounds below decide the card
    // width rather than the platform default.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = properties.dismissOnBackPress,
            dismissOnClickOutside = properties.dismissOnClickOutside,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Modifier order matters: the first 24 dp padding is margin outside the card, the layer
        // fades and scales everything after it, the shadow precedes the clip so it is not cut off,
        // the border draws over the fill, and the last 24 dp padding insets the slots. Being a
        // preview handler on the card, the Enter check runs before focused children and returns
        // true on every Enter key-down, even when no action is set.
        Column(
            modifier = modifier
                .padding(24.dp)
                .widthIn(min = 400.dp, max = 560.dp)
                .graphicsLayer {
                    // Reading appear.value inside the graphicsLayer block updates only the layer
                    // on each frame, without recomposing the card.
                    alpha = appear.value
                    // Scale runs from 0.96 at value 0 to 1.0 at value 1; halfway, 0.96 + 0.04 ×
                    // 0.5 = 0.98.
                    val s = 0.96f + 0.04f * appear.value
                    scaleX = s; scaleY = s
                }
                .shadow(24.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(K.menu)
                .border(1.dp, Menus.hairline, RoundedCornerShape(16.dp))
                // Enter runs the action the confirm button reported.
                .onPreviewKeyEvent { e ->
                    if (e.key == Key.Enter && e.type == KeyEventType.KeyDown) { enter.action?.invoke(); true } else false
                }
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Every slot is optional; a missing one adds neither a child nor a 16 dp gap to the
            // column.
            if (icon != null) {
                Box(Modifier.padding(bottom = 0.dp), contentAlignment = Alignment.TopStart) {
                    CompositionLocalProvider(
                        LocalContentColor provides K.ink,
                        content = icon,
                    )
                }
            }
            // Title and body share their own column, so they sit 8 dp apart while the surrounding
            // slots keep the 16 dp spacing.
            if (title != null || text != null) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (title != null) {
                        CompositionLocalProvider(
                            LocalContentColor provides K.ink,
                            LocalTextStyle provides LocalTextStyle.current.copy(
                                fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp,
                            ),
                            content = title,
                        )
                    }
                    if (text != null) {
                        CompositionLocalProvider(
                            LocalContentColor provides K.ink2,
                            LocalTextStyle provides LocalTextStyle.current.copy(
                                fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 21.sp,
                            ),
                        ) {
                            // Cap the height of very long bodies.
                            Box(Modifier.heightIn(max = 520.dp), contentAlignment = Alignment.TopStart) { text() }
                        }
                    }
                }
            }
            // The 8 dp top padding adds to the column's 16 dp gap, putting the actions 24 dp below
            // the content; spacedBy with Alignment.End packs the buttons to the right, dismiss
            // left of confirm.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (dismissButton != null) {
                    // The dismiss slot gets the Ghost role and no DialogEnter from this shell, so
                    // it cannot claim Enter.
                    CompositionLocalProvider(LocalDialogRole provides DialogRole.Ghost) {
                        dismissButton()
                    }
                }
                // Each tone maps to the role of the same name, and only this slot receives the
                // shared DialogEnter.
                CompositionLocalProvider(
                    LocalDialogRole provides when (tone) {
                        DialogTone.Accent -> DialogRole.Accent
                        DialogTone.Neutral -> DialogRole.Neutral
                        DialogTone.Danger -> DialogRole.Danger
                    },
                    LocalDialogEnter provides enter,
                ) {
                    confirmButton()
                }
            }
        }
    }
}

/**
 * Dialog action pill: ghost (ink at low alpha), accent (coral fill), neutral (ink fill)
 * or danger (red fill). [KlangDialog] provides the role for its buttons through [LocalDialogRole].
 */
@Composable
fun DialogPill(
    role: DialogRole,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    // Hover feedback: the ghost fill darkens, the other fills thin out slightly.
    val interaction = remember { MutableInteractionSource() }
    // Hover state comes from the hoverable modifier further down, which feeds this interaction
    // source.
    val hovered by interaction.collectIsHoveredAsState()
    // Label colours of the neutral and danger pills depend on the app theme's dark flag.
    val dark = KlangTheme.current.dark
    // Ghost raises its fill alpha from 0.08 to 0.14 on hover, accent swaps to coralHover, and
    // neutral and danger drop from full to 0.9 alpha. Each branch pairs the fill with its label
    // colour.
    val (bg, fg) = when (role) {
        DialogRole.Ghost -> K.ink.copy(if (hovered) 0.14f else 0.08f) to K.ink
        DialogRole.Accent -> (if (hovered) K.coralHover else K.coral) to Color(0xFF121212L)
        DialogRole.Neutral -> K.ink.copy(if (hovered) 0.9f else 1f) to
            (if (dark) Color(0xFF121212L) else Color.White)
        DialogRole.Danger -> Menus.danger.copy(if (hovered) 0.9f else 1f) to
            (if (dark) Color(0xFF2A0B07L) else Color.White)
    }
    // Report this button's Enter action to the dialog shell. Ghost (cancel) is excluded —
    // Enter is the confirm affordance.
    if (role != DialogRole.Ghost) LocalDialogEnter.current?.let { e -> e.action = if (enabled) onClick else null }
    // A 40 dp height with 20 dp corners gives fully rounded ends. When disabled the fill is ink at
    // 0.10 alpha whatever the role and clicks are off, though hover is still tracked. The padding
    // comes after clickable, so the whole pill takes clicks.
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (enabled) bg else K.ink.copy(alpha = 0.10f))
            .hoverable(interactionSource = interaction)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (role == DialogRole.Ghost) 18.dp else 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Label colour and weight reach the content through locals, so text and icons in the slot
        // need no colours of their own; disabled labels switch to K.faint.
        CompositionLocalProvider(
            LocalContentColor provides if (enabled) fg else K.faint,
            LocalTextStyle provides LocalTextStyle.current.copy(
                fontSize = 14.sp,
                fontWeight = if (role == DialogRole.Ghost) FontWeight.SemiBold else FontWeight.Bold,
            ),
        ) {
            content()
        }
    }
}

/**
 * Rounded text field: faint ink fill, transparent border at rest, ink border on focus and
 * danger border on error. Label, placeholder, trailing icon and supporting text are styled
 * like the rest of the dialog kit (ink2 caption, faint placeholder).
 */
@Composable
fun DialogTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    fieldModifier: Modifier = Modifier,
) {
    // Border: danger on error, faint ink while focused, otherwise transparent.
    val focus = remember { MutableInteractionSource() }
    // Focus is collected from the same source handed to BasicTextField, so it follows the inner
    // field gaining or losing focus.
    val focused by focus.collectIsFocusedAsState()
    // Error is checked first, so an erroring field keeps the danger border even while focused.
    val edge = when {
        isError -> Menus.danger
        focused -> K.ink.copy(alpha = 0.4f)
        else -> Color.Transparent
    }
    // Label, field row and supporting text are stacked 6 dp apart; absent slots leave no gap.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (label != null) {
            CompositionLocalProvider(
                LocalContentColor provides K.ink2,
                LocalTextStyle provides LocalTextStyle.current.copy(
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp,
                ),
                content = label,
            )
        }
        // The 2 dp padding sits outside the clip, fill and 1.5 dp border. The end padding shrinks
        // from 12 dp to 6 dp when a trailing icon is present, so the icon sits nearer the edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(2.dp)
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(K.ink.copy(alpha = 0.06f))
                .border(1.5.dp, edge, RoundedCornerShape(8.dp))
                .padding(start = 12.dp, end = if (trailingIcon != null) 6.dp else 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the input all width not taken by the trailing icon. Placeholder and
            // field share this Box, with the field drawn over the placeholder.
            Box(
                Modifier.weight(1f).padding(vertical = 11.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder shows only while value is empty, whether or not the field has
                // focus.
                if (value.isEmpty() && placeholder != null) {
                    CompositionLocalProvider(
                        LocalContentColor provides K.faint,
                        LocalTextStyle provides LocalTextStyle.current.copy(fontSize = 15.sp),
                        content = placeholder,
                    )
                }
                val inputColor = if (enabled) K.ink else K.faint
                // fieldModifier reaches the inner BasicTextField itself, while modifier applies to
                // the whole column with its label and supporting text.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = fieldModifier.fillMaxWidth(),
                    enabled = enabled,
                    // BasicTextField ignores LocalContentColor, so the colour goes into the text style.
                    textStyle = TextStyle(
                        color = inputColor,
                        fontSize = 15.sp,
                        fontFamily = LocalTextStyle.current.fontFamily,
                    ),
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    singleLine = singleLine,
                    maxLines = maxLines,
                    minLines = minLines,
                    visualTransformation = visualTransformation,
                    interactionSource = focus,
                    cursorBrush = SolidColor(K.ink),
                )
            }
            // The trailing icon is tinted through LocalContentColor rather than a tint argument.
            if (trailingIcon != null) {
                CompositionLocalProvider(LocalContentColor provides K.ink2, content = trailingIcon)
            }
        }
        // Under isError the supporting text takes the danger colour, matching the border.
        if (supportingText != null) {
            CompositionLocalProvider(
                LocalContentColor provides if (isError) Menus.danger else K.ink3,
                LocalTextStyle provides LocalTextStyle.current.copy(fontSize = 13.sp, lineHeight = 18.sp),
                content = supportingText,
            )
        }
    }
}

/** Round icon badge for a dialog's icon slot: a 22dp icon on a faint ink circle. */
@Composable
fun DialogBadge(icon: ImageVector) {
    // 11 dp padding on each side of a 22 dp icon makes a 44 dp circle; clip comes before
    // background so the fill is round.
    Box(
        modifier = Modifier
            .padding(0.dp)
            .clip(CircleShape)
            .background(K.ink.copy(alpha = 0.07f))
            .padding(11.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null contentDescription keeps the icon out of accessibility announcements, and the
        // explicit tint overrides the LocalContentColor that the dialog's icon slot provides.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.height(22.dp).widthIn(min = 22.dp),
            tint = K.ink,
        )
    }
}
