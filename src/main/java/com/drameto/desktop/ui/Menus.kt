/*
 * Shared menu sizes and colours; the colour getters re-read the current theme on every access
 * rather than caching.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Menu geometry and colours. */
internal object Menus {
    val Corner = 12.dp
    val ItemHeight = 36.dp

    /** Colours derived from the ink colour and the current theme's darkness. */
    val danger: Color get() =
        if (KlangTheme.current.dark) Color(0xFFFF8F80) else Color(0xFFB42318)
    val hairline: Color get() = K.ink.copy(alpha = 0.08f)
    /**
     * Hover tint: 8% ink on dark themes, 6% on light.
     */
    val hoverFill: Color get() = K.ink.copy(alpha = if (KlangTheme.current.dark) 0.08f else 0.06f)
}
