package com.drameto.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.drameto.data.model.Song

/** One card shown in the UI. */
data class Card(
    val key: String,
    val name: String,
    val sub: String,
    val cover: String?,
    val round: Boolean = false,
    val heart: Boolean = false,
    val onOpen: () -> Unit,
    val onPlay: (() -> Unit)? = null,
    val icon: ImageVector? = null,
    val wash: List<Color>? = null,
    val menu: List<Pair<String, () -> Unit>> = listOf(),
    /** The song behind this card, if any. */
    val song: Song? = null,
    /** Progress value, or null when there is none. */
    val progress: Float? = null,
    /** Overlay marker, or null for none. */
    val overlay: String? = null,
    /** Menu callback, given the position as an [Offset]. */
    val onMenu: ((Offset) -> Unit)? = null,
)
