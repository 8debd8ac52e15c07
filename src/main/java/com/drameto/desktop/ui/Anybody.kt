/*
 * The Anybody display face of the page links ("VIEW ALL SONGS"), read from the app's resources.
 * Without the font file the default family stands in.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/** The Anybody family (fonts/Anybody.ttf), or [FontFamily.Default] when it can't be read. */
val Anybody: FontFamily by lazy {
    val bytes = Thread.currentThread().contextClassLoader?.getResourceAsStream("fonts/Anybody.ttf")
        ?.use { it.readBytes() }
    if (bytes == null) FontFamily.Default
    else FontFamily(Font("Anybody", bytes, FontWeight.SemiBold))
}
