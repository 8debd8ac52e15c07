package com.drameto.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Anything the library grid can show: a pin, a user page, or a built-in
 *  collection page.
 *
 * [page] is exactly what a click opens.
 *
 * [cover] is an art URL when there is one; [icon]/[wash] draw the tile
 * instead for things without art; [round] asks for circular art. */
data class LibraryRow(
    val key: String,
    val title: String,
    val subtitle: String,
    val cover: String?,
    val round: Boolean,
    val page: Page,
    val icon: ImageVector? = null,
    val wash: List<Color>? = null,
    val pinned: Boolean = false,
    /** A fixed (non-removable) shelf entry, kept apart from custom pins. */
    val builtIn: Boolean = false,
)
