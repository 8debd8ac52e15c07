package com.drameto.desktop.ui

import androidx.compose.ui.graphics.Color

/**
 * The colour roles of the Klang UI. A palette is one complete set of them,
 * dark or light.
 *
 * Every role is read from [KlangTheme.current], so one switch recolours the
 * whole UI at once.
 */
data class KlangColors(
    /** Canvas behind the shell. */
    val window: Color,
    /** Sidebar, popovers and dialogs. */
    val panel: Color,
    /** Cards and fields at rest. */
    val raised: Color,
    /** A stronger lift for pressed and selected surfaces. */
    val raised2: Color,
    /** Context menus. */
    val menu: Color,
    /** Hover and pressed fill. */
    val field: Color,
    /** Dividers. */
    val divider: Color,
    /** Borders at rest and on controls. */
    val outline: Color,
    /** Primary text and glyphs. */
    val ink: Color,
    /** Secondary text and inactive controls. */
    val ink2: Color,
    /** Tertiary text and inactive icons. */
    val ink3: Color,
    /** Disabled text. */
    val faint: Color,
    /** The empty side of tracks, sliders and bars. */
    val track: Color,
    /** The accent: a progress fill or an active mark. */
    val accent: Color,
    /** Hover state of the accent. */
    val accentHover: Color,
    /** Hover fill behind outline transport controls. */
    val hover: Color,
    /** Background of the player bar. */
    val playerBar: Color,
    /** The palette in force, so a blend or an overlay can vary by scheme. */
    val dark: Boolean,
) {
    /** Ink on an accent fill: the panel colour in the dark palette, white in
     *  the light one. */
    val onAccent: Color get() = if (dark) panel else Color(0xFFFFFFFF)
}
