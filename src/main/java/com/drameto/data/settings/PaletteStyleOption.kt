/*
 * Serializable palette style choices, each with a display label; stored values use constant names,
 * so renaming a constant breaks saved settings.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

@Serializable
public enum class PaletteStyleOption(
    public val label: String,
) {
    TonalSpot("Tonal"),
    Vibrant("Vibrant"),
    Expressive("Expressive"),
    Fidelity("Fidelity"),
    Content("Content"),
    Rainbow("Rainbow"),
    FruitSalad("Fruit salad"),
    Neutral("Neutral"),
    Monochrome("Monochrome"),
}
