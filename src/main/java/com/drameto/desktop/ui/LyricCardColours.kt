package com.drameto.desktop.ui

import androidx.compose.ui.graphics.Color

/** A share-card palette: the paper behind, the line it keeps, the rest of it. */
data class LyricCardColours(
    val background: Color,
    val lit: Color,
    val unlit: Color,
)
