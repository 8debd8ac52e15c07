/*
 * Builds a frosted-glass Modifier for Compose surfaces. glass reads the current UI settings and
 * the HazeState from LocalHazeState, then draws either a flat clipped fill or a Haze blur, and
 * adds a thin border last. glassLook maps each GlassStyle to a blur radius, a tint alpha and a
 * noise factor. styleTint shifts an opaque tint toward the accent colour or a darker tone for
 * TINTED and SMOKE. Blur only happens when a HazeState has been provided through LocalHazeState.
 */
package com.drameto.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.GlassStyle

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect

/**
 * HazeState of the content layer, read by [Modifier.glass]. Null means glass() uses the flat fill.
 */
val LocalHazeState = staticCompositionLocalOf<HazeState?> { null }

/** The liquid-glass backdrop of the content layer. */
val LocalBackdrop = staticCompositionLocalOf<Any?> { null }

/** Whether the liquid-glass look is on; always false. */
@Composable
fun liquidGlassOn(): Boolean = false

/**
 * Clipping comes before the fill, so the background or blur stays inside shape, and the border is
 * drawn on top.
 */
@Composable
fun Modifier.glass(shape: Shape, tint: Color = MaterialTheme.colorScheme.surfaceContainerHigh): Modifier {
    val ui by AppSettings.ui.collectAsState()
    val hazeState = LocalHazeState.current
    val edge = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f)
    // A surface with luminance at or below 0.5 counts as dark, and styleTint uses stronger mixes
    // on dark surfaces.
    val dark = MaterialTheme.colorScheme.surface.luminance() <= 0.5f
    val look = glassLook(ui.glassStyle)
    // Only an opaque tint is re-toned by the style. For example, an opaque surfaceContainerHigh
    // under SMOKE on a dark surface becomes a 65% blend toward black.
    val fill = when {
        tint.alpha < 1f -> tint // A translucent tint is used as given.
        else -> styleTint(ui.glassStyle, tint, MaterialTheme.colorScheme.primary, dark)
    }
    val base = this.clip(shape)
    // Blur is skipped when no HazeState is provided and also when reduceBlur is set. The flat path
    // fills at alpha 0.96, while the blur path uses the style's tintAlpha, which is 0.62 for
    // FROSTED.
    val pane = if (hazeState == null || ui.reduceBlur) {
        // Frosted glass off: a flat surface.
        base.background(if (tint.alpha < 1f) tint else fill.copy(alpha = 0.96f))
    } else {
        // Frosted blur via Haze.
        base.hazeEffect(
            hazeState, HazeStyle(
                backgroundColor = MaterialTheme.colorScheme.background,
                tint = HazeTint(if (tint.alpha < 1f) tint else fill.copy(alpha = look.tintAlpha)),
                blurRadius = look.blur,
                noiseFactor = look.noise,
            )
        )
    }
    // One clearly-separated pane edge.
    return pane.border(0.75.dp, edge, shape)
}

/** Resolved look of a [GlassStyle]: the Haze blur, tint strength, and noise. */
data class GlassLook(val blur: Dp, val tintAlpha: Float, val noise: Float)

/**
 * Blur, tint alpha and noise rise together from CLEAR and LIQUID up to HEAVY. tintAlpha has no
 * effect when the caller passes a translucent tint.
 */
fun glassLook(style: GlassStyle): GlassLook = when (style) {
    GlassStyle.FROSTED -> GlassLook(28.dp, 0.62f, 0.06f)
    GlassStyle.CLEAR -> GlassLook(16.dp, 0.30f, 0.00f)
    GlassStyle.HEAVY -> GlassLook(44.dp, 0.82f, 0.09f)
    GlassStyle.TINTED -> GlassLook(30.dp, 0.58f, 0.05f)
    GlassStyle.SMOKE -> GlassLook(34.dp, 0.70f, 0.04f)
    GlassStyle.LIQUID -> GlassLook(20.dp, 0.30f, 0f)
}

/** A style's tone onto the surface fill (TINTED/SMOKE re-tone; the others keep it). */
fun styleTint(style: GlassStyle, base: Color, accent: Color, dark: Boolean): Color = when (style) {
    // Dark surfaces take a stronger accent mix, 32% instead of 22%.
    GlassStyle.TINTED -> lerp(base, accent, if (dark) 0.32f else 0.22f)
    // On light surfaces SMOKE blends 30% toward a fixed grey instead of 65% toward black.
    GlassStyle.SMOKE -> if (dark) lerp(base, Color.Black, 0.65f) else lerp(base, Color(0xFF3A3A42), 0.30f)
    GlassStyle.FROSTED, GlassStyle.CLEAR, GlassStyle.HEAVY, GlassStyle.LIQUID -> base
}

/** A remembered [Haptics] instance. */
@Composable
fun rememberHaptics(): Haptics = remember { Haptics() }
