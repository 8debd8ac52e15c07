/*
 * Holds the palette in force as Compose snapshot state, starting with the dark palette. Only apply
 * can replace it, and every composable that read it then recomposes.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The root every screen reads its colours from. It holds the colour palette
 * in force; calling [apply] with another [Palettes] set makes Compose
 * recompose every function reading the theme, so the UI repaints at once.
 */
object KlangTheme {
    /** The palette in force. A snapshot State, so reading it inside a
     *  composable recomposes that screen when [apply] swaps it. */
    var current: KlangColors by mutableStateOf(Palettes.Dark)
        /**
         * The private setter makes apply the only way to change the palette.
         */
        private set

    /** Swap the whole colour language at the next recomposition. */
    fun apply(colors: KlangColors) {
        current = colors
    }
}
