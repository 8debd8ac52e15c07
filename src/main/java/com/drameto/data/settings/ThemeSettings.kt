package com.drameto.data.settings

import kotlinx.serialization.Serializable

/**
 * All appearance preferences, serialized as a single value.
 *
 * Colors are stored as plain [Int] values so the whole class stays
 * straightforwardly @Serializable.
 */
@Serializable
data class ThemeSettings(
    val mode: ThemeMode = ThemeMode.SYSTEM,
    val dynamicColor: Boolean = false,
    val seedColor: Int = SEED_COLORS.first(),
    val paletteStyle: PaletteStyleOption = PaletteStyleOption.TonalSpot,
    val pureBlack: Boolean = true,
    /** Whether the accent color follows the currently-playing artwork. */
    val colorFromArtwork: Boolean = true,
    /** Fill of the player card/sheet, see [PlayerBackground]. */
    val playerBackground: PlayerBackground = PlayerBackground.BLUR,
    val font: AppFont = AppFont.SYSTEM,
    /** Default body-copy weight, see [TextWeight]. */
    val textWeight: TextWeight = TextWeight.MEDIUM,
    /** Id of the user-imported custom font; blank when none has been imported. */
    val customFontId: String = "",
    /** Display name of the user-imported custom font. */
    val customFontName: String = "",
)
