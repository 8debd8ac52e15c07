/*
 * Builds the desktop shell's colour palette from the theme preferences, the OS dark setting and,
 * optionally, the artwork that is playing. rememberKlangColors collects the preference flows and
 * polls the OS theme while in SYSTEM mode. It takes the artwork from remote playback first and
 * from the local queue otherwise, then hands everything to Palettes.of. rememberCoverAccent
 * decodes a small cover through Coil and extracts a seed colour off the main thread, animating
 * toward it. shellScheme maps the palette onto a Material ColorScheme, and ShareWash and pageWash
 * derive and publish a per-page background tint.
 */
package com.drameto.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.lerp
import coil3.SingletonImageLoader
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.toBitmap
import com.drameto.data.connect.KlangConnect
import com.drameto.data.settings.ThemeMode
import com.drameto.data.subsonic.Subsonic
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.Player
import com.drameto.desktop.rememberCoverColor
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamicColorScheme
import com.materialkolor.ktx.themeColorOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The palette the shell draws in, reacting to the user's theme choice. */
@Composable
fun rememberKlangColors(): KlangColors {
    val modeFlow = DesktopPrefs.themeMode.collectAsState()
    val pureBlackState = DesktopPrefs.pureBlack.collectAsState()
    val fromCover = DesktopPrefs.accentFromCover.collectAsState()

    // Seeded with a synchronous read so the first frame already reflects the OS theme instead of
    // waiting for the polling loop.
    val systemDark = remember { mutableStateOf(WindowsTheme.dark()) }
    val mode = modeFlow.value
    // Polls the OS theme every five seconds while following the system.
    LaunchedEffect(mode) {
        // The loop re-reads the collected state, so it never runs when the effect starts outside
        // SYSTEM mode; a mode change also cancels it through the effect key.
        while (modeFlow.value == ThemeMode.SYSTEM) {
            systemDark.value = WindowsTheme.dark()
            delay(5_000)
        }
    }

    val accent = if (fromCover.value) {
        // These subscriptions exist only while the cover-accent preference is on, so no player
        // state is collected when it is off.
        val queue = Player.queue.collectAsState()
        val index = Player.index.collectAsState()
        val elsewhere = KlangConnect.playingElsewhere.collectAsState()
        // A song playing on another device takes priority over the local queue; getOrNull yields
        // null for an empty queue or an out-of-range index, which leaves accent null.
        val remoteSong = elsewhere.value?.state?.song
        val art = if (remoteSong != null) remoteArt(remoteSong.thumbnailUrl)
            else queue.value.getOrNull(index.value)?.thumbnailUrl
        val dark = when (modeFlow.value) {
            ThemeMode.DARK -> true
            ThemeMode.LIGHT -> false
            ThemeMode.SYSTEM -> systemDark.value
        }
        // The dark palette's accent is the fallback in both light and dark mode.
        if (art != null) rememberCoverAccent(art, dark, Palettes.Dark.accent) else null
    } else {
        null
    }

    return Palettes.of(modeFlow.value, systemDark.value, pureBlackState.value, accent)
}

/** The dominant colour of a cover, brought up to a usable accent. */
fun coverAccent(image: ImageBitmap, dark: Boolean): Color? = image
    .themeColorOrNull()
    ?.let { dynamicColorScheme(it, isDark = dark, isAmoled = false, style = PaletteStyle.Vibrant).primary }

/**
 * The accent drawn from the cover at [url], animating from [fallback] until the cover
 * is decoded.
 */
@Composable
private fun rememberCoverAccent(url: String, dark: Boolean, fallback: Color): Color {
    val context = LocalPlatformContext.current
    // Keyed on url and dark, so a new cover or mode resets this to null and the colour animates
    // back toward the fallback until the new decode finishes.
    val found = remember(url, dark) { mutableStateOf<Color?>(null) }
    LaunchedEffect(url, dark) {
        val result = SingletonImageLoader.get(context).execute(
            ImageRequest.Builder(context)
                .data(Subsonic.resolveCover(url))
                .size(128)
                .build(),
        )
        // A failed or non-success load returns early, leaving found null so the fallback stays.
        val bitmap = (result as? SuccessResult)?.image
            ?.toBitmap()
            ?: return@LaunchedEffect
        // Extraction runs on the Default dispatcher; runCatching turns any exception into null,
        // which also keeps the fallback.
        found.value = withContext(Dispatchers.Default) {
            runCatching { coverAccent(bitmap.asComposeImageBitmap(), dark) }.getOrNull()
        }
    }
    // Every change, including the return to the fallback, is eased over 900 ms rather than
    // switched instantly.
    return animateColorAsState(found.value ?: fallback, tween(900), label = "cover accent").value
}

/** Maps every Material role the desktop reads onto the shell palette. */
fun shellScheme(c: KlangColors): ColorScheme = if (c.dark) {
    darkColorScheme(
        primary = c.accent,
        onPrimary = c.onAccent,
        background = c.panel,
        onBackground = c.ink,
        surface = c.panel,
        onSurface = c.ink,
        surfaceVariant = c.raised,
        onSurfaceVariant = c.ink2,
        surfaceContainer = c.raised,
        surfaceContainerHigh = c.raised2,
        surfaceContainerHighest = c.raised2,
        surfaceContainerLow = c.panel,
        outline = c.divider,
        outlineVariant = c.divider,
        secondaryContainer = c.raised2,
        onSecondaryContainer = c.ink,
    )
} else {
    lightColorScheme(
        primary = c.accent,
        onPrimary = c.onAccent,
        background = c.panel,
        onBackground = c.ink,
        surface = c.panel,
        onSurface = c.ink,
        surfaceVariant = c.raised,
        onSurfaceVariant = c.ink2,
        surfaceContainer = c.raised,
        surfaceContainerHigh = c.raised2,
        surfaceContainerHighest = c.raised2,
        surfaceContainerLow = c.panel,
        outline = c.divider,
        outlineVariant = c.divider,
        secondaryContainer = c.raised2,
        onSecondaryContainer = c.ink,
    )
}

/** Publishes [color] as the wash of the current page after each successful composition. */
@Composable
fun ShareWash(color: Color) {
    val page = LocalNav.current.page.collectAsState().value
    // SideEffect runs only after a composition commits, so an abandoned composition never
    // publishes; the pair records which page the colour was computed on.
    SideEffect { PageWash.now.value = page to color }
}

/**
 * The page wash for [cover]: the cover's dominant colour, at 80% alpha in dark mode and
 * blended 45% into the panel colour in light mode. Plain raised2 when the
 * artwork-colour preference is off.
 */
@Composable
fun pageWash(cover: String): Color {
    val colourFromArtwork = DesktopPrefs.colourFromArtwork.collectAsState()
    val c = KlangTheme.current
    // Returning before rememberCoverColor means no cover is loaded while the preference is off.
    if (!colourFromArtwork.value) return c.raised2
    val art = rememberCoverColor(cover, c.raised2)
    // In light mode a fraction of 0.45 gives 55% panel and 45% artwork colour, so the tint stays
    // close to the panel.
    return if (c.dark) art.copy(alpha = 0.80f) else lerp(c.panel, art, 0.45f)
}
