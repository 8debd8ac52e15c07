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
        bgApp = Color(0xFF000000),
        bgSidebar = Color(0xFF121212),
        bgPanel = Color(0xFF1F1F1F),
        bgSurface = Color(0xFF2A2A2A),
        bgCard = Color(0xFF121212),
        bgInput = Color(0xFF242424),
        bgHover = Color(0xFF3E3E3E),
        bgActive = Color(0xFF727272),
        textPrimary = Color(0xFFFFFFFF),
        textSecondary = Color(0xFFB3B3B3),
        textMuted = Color(0xFFA7A7A7),
        textInverse = Color(0xFF7C7C7C),
        textOnAccent = Color(0xFF4D4D4D),
        accent = Coral,
        accentHover = CoralHover,
        accentSoft = Color(0x12FFFFFF),
        accentInk = Color(0xFF000000),
        dark = true,
    )

    val Light = KlangColors(
        bgApp = Color(0xFFE8E8E8),
        bgSidebar = Color(0xFFFFFFFF),
        bgPanel = Color(0xFFF3F3F3),
        bgSurface = Color(0xFFE9E9E9),
        bgCard = Color(0xFFFFFFFF),
        bgInput = Color(0xFFEEEEEE),
        bgHover = Color(0xFFD6D6D6),
        bgActive = Color(0xFF8F8F8F),
        textPrimary = Color(0xFF121212),
        textSecondary = Color(0xFF4D4D4D),
        textMuted = Color(0xFF5C5C5C),
        textInverse = Color(0xFF8A8A8A),
        textOnAccent = Color(0xFFCCCCCC),
        accent = Coral,
        accentHover = CoralHover,
        accentSoft = Color(0x0F000000),
        accentInk = Color(0xFFFFFFFF),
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
            // Pure black: the outer surfaces and the accent ink go black, the inner ones near-black.
            palette = palette.copy(
                bgApp = Color.Black,
                bgSidebar = Color.Black,
                bgPanel = Color(0xFF121212),
                bgSurface = Color(0xFF1F1F1F),
                bgCard = Color(0xFF1A1A1A),
                accentInk = Color.Black,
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
