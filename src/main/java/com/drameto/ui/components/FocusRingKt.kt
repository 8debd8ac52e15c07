package com.drameto.ui.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Color of the focus ring; white unless a screen provides another.
val LocalFocusRingColor: ProvidableCompositionLocal<Color> = staticCompositionLocalOf { Color.White }
