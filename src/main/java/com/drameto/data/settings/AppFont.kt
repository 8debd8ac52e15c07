/*
 * Names the fonts the app can draw its text in, each with a display label.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** Which font the app's text is drawn in. */
@Serializable
enum class AppFont(val label: String) {
    SYSTEM("System sans"),
    OUTFIT("Outfit"),
    SERIF("Serif"),
    MONO("Monospace"),
    CUSTOM("Imported font")
}
