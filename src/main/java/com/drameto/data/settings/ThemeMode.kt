/*
 * The three theme modes (follow the system, always light, always dark), each with its label,
 * stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** Light or dark palette, or whichever the operating system uses. */
@Serializable
enum class ThemeMode(val label: String) {
    SYSTEM("System"),
    LIGHT("Light"),
    DARK("Dark"),
}
