/*
 * Defines the app's two fixed palettes, dark and light, and picks between them by theme mode.
 * Optional pure-black surfaces and a custom accent are then applied in turn. Each step reassigns a
 * local copy, so Dark and Light themselves stay as defined.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.drameto.data.settings.ThemeMode

object Palettes {
    /**
     * Both palettes share this accent and hover, so unless one is passed in, the accent is the
     * same in either theme.
     */
    private val Coral = Color(0xFFFF6B4A)
    private val CoralHover = Color(0xFFFF8A6E)

    val Dark = KlangColors(
        window = Color(0xFF000000),
        panel = Color(0xFF121212),
        raised = Color(0xFF1F1F1F),
        raised2 = Color(0xFF2A2A2A),
        menu = Color(0xFF121212),
        field = Color(0xFF242424),
        divider = Color(0xFF3E3E3E),
        outline = Color(0xFF727272),
        ink = Color(0xFFFFFFFF),
        ink2 = Color(0xFFB3B3B3),
        ink3 = Color(0xFFA7A7A7),
        faint = Color(0xFF7C7C7C),
        track = Color(0xFF4D4D4D),
        accent = Coral,
        accentHover = CoralHover,
        hover = Color(0x12FFFFFF),
        playerBar = Color(0xFF000000),
        dark = true,
    )

    val Light = KlangColors(
        window = Color(0xFFE8E8E8),
        panel = Color(0xFFFFFFFF),
        raised = Color(0xFFF3F3F3),
        raised2 = Color(0xFFE9E9E9),
        menu = Color(0xFFFFFFFF),
        field = Color(0xFFEEEEEE),
        divider = Color(0xFFD6D6D6),
        outline = Color(0xFF8F8F8F),
        ink = Color(0xFF121212),
        ink2 = Color(0xFF4D4D4D),
        ink3 = Color(0xFF5C5C5C),
        faint = Color(0xFF8A8A8A),
        track = Color(0xFFCCCCCC),
        accent = Coral,
        accentHover = CoralHover,
        hover = Color(0x0F000000),
        playerBar = Color(0xFFFFFFFF),
        dark = false,
    )

    /**
     * For example, SYSTEM with systemDark true and pureBlack true gives Dark with black outer
     * surfaces. LIGHT ignores pureBlack, and a null accent keeps Coral.
     */
    fun of(mode: ThemeMode, systemDark: Boolean, pureBlack: Boolean, accent: Color?): KlangColors {
        val dark = when (mode) {
            ThemeMode.LIGHT -> false
            ThemeMode.DARK -> true
            ThemeMode.SYSTEM -> systemDark
        }
        var palette = if (dark) Dark else Light
        // Pure black applies only to a dark result.
        if (dark && pureBlack) {
            // Pure black: the outer surfaces and the player bar go black, the inner ones near-black.
            palette = palette.copy(
                window = Color.Black,
                panel = Color.Black,
                raised = Color(0xFF121212),
                raised2 = Color(0xFF1F1F1F),
                menu = Color(0xFF1A1A1A),
                playerBar = Color.Black,
            )
        }
        // A given accent replaces the palette's own, with a lighter hover; the rest of the theme stays.
        if (accent != null) {
            // The hover is mixed 15% of the way toward white, so it always follows the chosen
            // accent.
            palette = palette.copy(
                accent = accent,
                accentHover = lerp(accent, Color.White, 0.15f),
            )
        }
        return palette
    }
}
