/*
 * Draws one collapsed-sidebar library entry: a padded box that is highlighted when its page is
 * current, sends clicks through Nav, and shows either a gradient icon tile or the row's cover.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drameto.desktop.Cover

/**
 * CollapsedSidebarRow renders a library row of the collapsed sidebar as a compact cover/icon
 * button that opens its page on click and its menu on right-click.
 */
@Composable
internal fun CollapsedSidebarRow(row: LibraryRow, nav: Nav, page: State<Page>) {
    // One shape clips both the icon tile and the cover, so round rows render circular either way.
    val shape = if (row.round) CircleShape else RoundedCornerShape(4.dp)
    Box(
        modifier = Modifier.padding(vertical = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (page.value == row.page) K.raised else Color.Transparent)
            .onRightClick { at -> openLibraryRowMenu(nav, row, at) }
            .clickable(onClick = { nav.open(row.page) })
            .padding(4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        val icon = row.icon
        if (icon != null) {
            // An icon row with no wash of its own falls back to a fixed two-stop gradient starting
            // at K.coral.
            val wash = row.wash ?: listOf(K.coral, Color(0xFF7A2E8C))
            Box(
                Modifier.size(48.dp).clip(shape).background(Brush.linearGradient(wash)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White)
            }
        } else Cover(row.cover, 48.dp, shape = shape)
    }
}
