/*
 * Three seek bar thicknesses, each giving a label and a size in dp.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

@Serializable
enum class SeekbarThickness(val label: String, val dp: Float) {
    THIN("Thin", 3f),
    REGULAR("Regular", 5f),
    THICK("Thick", 9f),
}
