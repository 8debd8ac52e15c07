/*
 * Loads the app's bundled vector art (the SVG files under src/main/resources/logo) as a Compose
 * painter, once per path and screen density.
 */
package com.drameto.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter

/** The SVG at [path] on the class path, for example "logo/app.svg". */
@Composable
fun rememberLogo(path: String): Painter {
    val density = LocalDensity.current
    return remember(path, density) {
        val stream = checkNotNull(LogoLoader::class.java.classLoader.getResourceAsStream(path)) { "$path missing" }
        stream.use { loadSvgPainter(it, density) }
    }
}

/** Anchors the class loader the logos are read through. */
private object LogoLoader
