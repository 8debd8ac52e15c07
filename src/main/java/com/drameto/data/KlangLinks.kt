/*
 * Klang's own web addresses, as the About settings show them.
 */
package com.drameto.data

/**
 * Klang's links. No website is configured, so the About page leaves its row out.
 */
object KlangLinks {
    /** The project website; null hides the "Klang website" row. */
    val WEBSITE_URL: String? = null

    /** Where the published source code is kept, next to the releases on Klang's update server. */
    private const val SOURCE_BASE = "https://updates.example/klang/source/"

    /** The page holding the source code of [version] (the GPL offer). */
    fun sourcePageUrl(version: String): String = "$SOURCE_BASE$version/"
}
