/*
 * Holds the fixed colors shared across the dark studio chrome, created once when the object loads.
 */
package com.drameto.desktop

import androidx.compose.ui.graphics.Color

/** Dark studio chrome colors. */
object Studio {
    val Page = Color(0xFF1E1E20)

    val Sidebar = Color(0xFF171719)

    val Raised = Color(0xFF2A2A2D)

    val Secondary = Color(0xFF8E8E93)

    val Divider = Color(0xFF2C2C2E)

    val Destructive = Color(0xFFFF453A)
}
