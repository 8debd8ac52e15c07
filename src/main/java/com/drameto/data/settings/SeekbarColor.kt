/*
 * Three seek bar colouring choices, each carrying only a label.
 */
package com.drameto.data.settings

enum class SeekbarColor(val label: String) {
    PLAIN("Plain"),
    ACCENT("Accent"),
    GRADIENT("Gradient"),
}
