/*
 * Colours are getters, so each read fetches from KlangTheme.current and follows theme changes;
 * dimensions are fixed dp values set once.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.unit.dp

// Colour roles read from the current theme, and fixed layout dimensions.
object K {
    // Surfaces.
    val Window get() = KlangTheme.current.window
    val Panel get() = KlangTheme.current.panel
    val Raised get() = KlangTheme.current.raised
    val Raised2 get() = KlangTheme.current.raised2
    val Menu get() = KlangTheme.current.menu
    val Field get() = KlangTheme.current.field
    val Divider get() = KlangTheme.current.divider
    val Outline get() = KlangTheme.current.outline
    // Text.
    val Ink get() = KlangTheme.current.ink
    val Ink2 get() = KlangTheme.current.ink2
    val Ink3 get() = KlangTheme.current.ink3
    val Faint get() = KlangTheme.current.faint
    val Track get() = KlangTheme.current.track
    // Accents.
    val Coral get() = KlangTheme.current.accent
    val CoralHover get() = KlangTheme.current.accentHover
    val Hover get() = KlangTheme.current.hover
    val Bar get() = KlangTheme.current.playerBar

    // Content on an accent-filled surface.
    val OnCoral get() = KlangTheme.current.onAccent

    // Dimensions.
    val Sidebar = 264.dp
    val RightPanel = 340.dp
    val PlayerBar = 84.dp
    val Gap = 8.dp
    val Corner = 8.dp
    val Row = 56.dp
    val SongMenuWidth = 300.dp
    val AccountMenuWidth = 260.dp
}
