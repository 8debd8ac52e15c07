/*
 * Restores and stores the window's size, position and maximized flag in a properties file read and
 * written through SealedFile. load clamps the saved size between the minimums and the largest
 * screen. It keeps the saved position only when a strip at the window's top overlaps some screen.
 * save writes back the same keys that load reads.
 */
package com.drameto.desktop

import com.drameto.data.storage.SealedFile
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.io.File
import java.util.Properties

/**
 * Remembers the window's placement between launches.
 *
 * Screen membership is checked so a saved position that no longer lies on any
 * screen is dropped; in that case only the size survives.
 */
object WindowMemory {

    data class Placement(val x: Int?, val y: Int?, val width: Int, val height: Int, val maximized: Boolean)

    val file: File get() = File(appContext.filesDir, "window.properties")

    const val DEFAULT_WIDTH = 1180
    const val DEFAULT_HEIGHT = 760
    const val MIN_WIDTH = 760
    const val MIN_HEIGHT = 520

    /** Bounds of every screen; empty if they cannot be read. */
    fun screens(): List<Rectangle> = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }
    }.getOrDefault(emptyList())

    fun load(file: File = this.file, screens: List<Rectangle> = this.screens()): Placement {
        val props = Properties()
        // A missing or unreadable file is ignored, which leaves props empty so every value falls
        // back to its default.
        runCatching { SealedFile.openStream(file).use { props.load(it) } }

        // With no screens the cap is Int.MAX_VALUE, so only the minimums apply.
        val maxScreenW = screens.maxOfOrNull { it.width } ?: Int.MAX_VALUE
        val maxScreenH = screens.maxOfOrNull { it.height } ?: Int.MAX_VALUE
        // For example, a saved width of 3000 on a 1920-wide screen becomes 1920, and 500 becomes
        // 760; maxOf keeps the upper bound at least MIN_WIDTH, so coerceIn never gets an inverted
        // range on a narrow screen.
        val width = (props.int("width") ?: DEFAULT_WIDTH).coerceIn(MIN_WIDTH, maxOf(MIN_WIDTH, maxScreenW))
        val height = (props.int("height") ?: DEFAULT_HEIGHT).coerceIn(MIN_HEIGHT, maxOf(MIN_HEIGHT, maxScreenH))

        val x = props.int("x")
        val y = props.int("y")
        // With an empty screen list any() is false, so the position is always dropped.
        val onScreen = x != null && y != null && screens.any {
            // Enough of the window to grab — its title strip, at least.
            it.intersection(Rectangle(x, y, width, 48)).let { v -> v.width >= 120 && v.height >= 24 }
        }

        return Placement(
            x = if (onScreen) x else null,
            y = if (onScreen) y else null,
            width = width,
            height = height,
            maximized = props.getProperty("maximized") == "true",
        )
    }

    /**
     * Errors come back in the Result instead of being thrown. A null x or y is left out, so the
     * next load treats the position as unknown.
     */
    fun save(file: File = this.file, placement: Placement): Result<Unit> = runCatching {
        val props = Properties().apply {
            placement.x?.let { setProperty("x", it.toString()) }
            placement.y?.let { setProperty("y", it.toString()) }
            setProperty("width", placement.width.toString())
            setProperty("height", placement.height.toString())
            setProperty("maximized", placement.maximized.toString())
        }
        SealedFile.write(file) { props.store(it, "Klang's window, as it was last") }
    }

    /**
     * Non-numeric text gives null, the same as a missing key.
     */
    private fun Properties.int(key: String): Int? = getProperty(key)?.trim()?.toIntOrNull()
}
