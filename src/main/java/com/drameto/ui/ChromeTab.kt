package com.drameto.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A navigation tab: label, icon, and the icon shown when selected. */
class ChromeTab(val label: String, val icon: ImageVector, val selectedIcon: ImageVector = icon)
