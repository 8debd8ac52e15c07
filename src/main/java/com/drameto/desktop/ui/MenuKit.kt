/*
 * The pieces of the app's popup menus: the menu card surface, a header with an optional leading
 * mark, hairline dividers, icon items (checked, accented, destructive or disabled) and a themed
 * item for Material dropdown menus. Sizes and colours come from Menus and K.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The menu card: shadow, rounded menu fill, hairline border and a 4 dp inset. */
fun Modifier.menuSurface(): Modifier =
    shadow(16.dp, RoundedCornerShape(Menus.Corner))
        .clip(RoundedCornerShape(Menus.Corner))
        .background(K.menu)
        .border(1.dp, Menus.hairline, RoundedCornerShape(Menus.Corner))
        .padding(4.dp)

/** [modifier] with the menu card look, for `Column(menuSurface(Modifier.width(…)))`. */
@JvmName("menuSurfaceOf")
fun menuSurface(modifier: Modifier): Modifier = modifier.menuSurface()

/** A hairline across the menu, between groups of items. */
@Composable
fun MenuDivider() {
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(Menus.hairline))
}

/** The menu's head: an optional [leading] mark, a bold title and an optional subtitle. */
@Composable
fun MenuHeader(title: String, subtitle: String? = null, leading: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        leading?.invoke()
        Column(Modifier.weight(1f)) {
            Text(
                title, color = K.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) Text(
                subtitle, color = K.ink3, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One menu entry: an icon slot (kept empty when [icon] is null, so labels line up) and a label.
 * [checked] or [selected] marks the chosen entry in coral; [accent] colours a call to action;
 * [destructive] uses the danger colour; a disabled entry is faint and takes no clicks.
 */
@Composable
fun MenuItem(
    label: String,
    icon: ImageVector? = null,
    checked: Boolean = false,
    selected: Boolean = false,
    destructive: Boolean = false,
    accent: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val ink = when {
        !enabled -> K.faint
        destructive -> Menus.danger
        accent || checked || selected -> K.coral
        else -> K.ink
    }
    Row(
        Modifier.fillMaxWidth().height(Menus.ItemHeight)
            .clip(RoundedCornerShape(6.dp))
            .background(if (hovered && enabled) Menus.hoverFill else Color.Transparent)
            .hoverable(source, enabled)
            .clickable(source, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = if (destructive || accent || !enabled) ink else K.ink2)
        else Spacer(Modifier.size(18.dp))
        Text(
            label, color = ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            fontWeight = if (checked || selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** Material's dropdown item in the menu's ink colours. */
@Composable
fun DropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
) = androidx.compose.material3.DropdownMenuItem(
    text = text,
    onClick = onClick,
    leadingIcon = leadingIcon,
    trailingIcon = trailingIcon,
    colors = MenuDefaults.itemColors(
        textColor = K.ink, leadingIconColor = K.ink2, trailingIconColor = K.ink2,
    ),
)
