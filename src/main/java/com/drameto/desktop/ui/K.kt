/*
 * Colours are getters, so each read fetches from KlangTheme.current and follows theme changes;
 * dimensions are fixed dp values set once.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colour roles read from the current theme, and fixed layout dimensions.
object K {
    // Surfaces.
    val window get() = KlangTheme.current.window
    val panel get() = KlangTheme.current.panel
    val raised get() = KlangTheme.current.raised
    val raised2 get() = KlangTheme.current.raised2
    val menu get() = KlangTheme.current.menu
    val field get() = KlangTheme.current.field
    val divider get() = KlangTheme.current.divider
    val outline get() = KlangTheme.current.outline
    // Text.
    val ink get() = KlangTheme.current.ink
    val ink2 get() = KlangTheme.current.ink2
    val ink3 get() = KlangTheme.current.ink3
    val faint get() = KlangTheme.current.faint
    val track get() = KlangTheme.current.track
    // Accents.
    val coral get() = KlangTheme.current.accent
    val coralHover get() = KlangTheme.current.accentHover
    val hover get() = KlangTheme.current.hover
    val bar get() = KlangTheme.current.playerBar

    // Content on an accent-filled surface.
    val onCoral get() = KlangTheme.current.onAccent
    // A soft fill for grouped content, and amber for warnings (lighter on the dark palette).
    val bgSoft get() = KlangTheme.current.raised
    val amber get() = if (KlangTheme.current.dark) Color(0xFFFFC266) else Color(0xFF8A5300)

    // Text styles of the account cards: a row title and its meta line.
    val body get() = TextStyle(color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    val meta get() = TextStyle(fontSize = 12.sp, lineHeight = 17.sp)

    // Dimensions.
    val sidebar = 264.dp
    val rightPanel = 340.dp
    val playerBar = 84.dp
    val gap = 8.dp
    val corner = 8.dp
    val row = 56.dp
    val songMenuWidth = 300.dp
    val accountMenuWidth = 260.dp
    // Spacing steps of 4 dp.
    val spacing2 = 8.dp
    val spacing3 = 12.dp
    val spacing5 = 20.dp
}
