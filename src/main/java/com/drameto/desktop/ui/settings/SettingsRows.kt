/*
 * The row pieces of the account cards: an icon row built on SettingRow (the card draws its own
 * dividers between rows with CardDivider), and the small pill button those rows end with, plain or
 * in the danger colour.
 */
package com.drameto.desktop.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.Menus
import com.drameto.desktop.ui.clickable

/** The 1 dp line a card draws between two of its rows. */
@Composable
fun CardDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(K.raised2))
}

/**
 * A row with an [icon] tile, [title], [sub] and the [trailing] controls. It draws no divider of its
 * own: the card puts a [CardDivider] between rows.
 */
@Composable
fun SettingsRow(icon: ImageVector, title: String, sub: String, trailing: @Composable () -> Unit = {}) {
    SettingRow(
        title, sub, first = true,
        lead = {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(K.raised2),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(18.dp), tint = K.ink2) }
        },
        end = { trailing() },
    )
}

/** A compact raised pill; [danger] gives its label the danger colour. */
@Composable
fun SettingsButton(label: String, danger: Boolean = false, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    Box(
        Modifier.height(32.dp).clip(RoundedCornerShape(16.dp))
            .background(if (hovered) K.divider else K.raised2)
            .hoverable(source)
            .clickable(source, indication = null, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label, color = if (danger) Menus.danger else K.ink, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, maxLines = 1,
        )
    }
}
