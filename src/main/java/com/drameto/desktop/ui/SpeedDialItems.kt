/*
 * Keeps the speed-dial tiles in Compose snapshot state, so composables that read items recompose
 * when the list is replaced.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drameto.data.model.ShelfItem

/**
 * The speed-dial tiles, held as Compose state.
 */
object SpeedDialItems {
    var items: List<ShelfItem> by mutableStateOf(emptyList())
}
