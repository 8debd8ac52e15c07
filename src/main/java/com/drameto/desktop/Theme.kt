package com.drameto.desktop

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/** Seed color taken from the current artwork; `null` when none is provided. */
val LocalArtworkSeed = compositionLocalOf<Color?> { null }
