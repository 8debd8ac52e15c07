package com.drameto.ui.components

import androidx.compose.ui.unit.Dp

// Parameters of the frosted material: blur radius, tint alpha and noise amount.
data class GlassLook(
    val blur: Dp,
    val tintAlpha: Float,
    val noise: Float,
)
