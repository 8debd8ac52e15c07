/*
 * One library card: its id, text, optional cover, kind, target page and two timestamps that
 * default to 0.
 */
package com.drameto.desktop.ui

/**
 * One Your Library card.
 *
 * `round` drives the art shape: artists are round, everything else a square.
 */
data class LibraryItem(
    val id: String,
    val title: String,
    val sub: String,
    val cover: String?,              // art, or null
    val kind: Kind,
    val page: Page,
    /** Last-played time (epoch ms); 0 by default. */
    val playedAt: Long = 0,
    /** When added to the library (epoch ms); 0 by default. */
    val addedAt: Long = 0,
) {
    enum class Kind { LIKED, DOWNLOADS, HISTORY, SMART, LOCAL, PLAYLIST, ALBUM, ARTIST, SHOW, EPISODES }
    /**
     * True only for ARTIST; every other kind gives false.
     */
    val round get() = kind == Kind.ARTIST
}
