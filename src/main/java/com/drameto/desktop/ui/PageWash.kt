/*
 * Shares the main column's current page and its colour, or null, through one flow.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.graphics.Color
import kotlin.Pair
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What the main column is showing, and in what colour, for the now-playing column beside it.
 */
object PageWash {
    val now = MutableStateFlow<Pair<Page, Color>?>(null)
}
