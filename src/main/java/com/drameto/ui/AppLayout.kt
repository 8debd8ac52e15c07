package com.drameto.ui

/**
 * The layout the app renders with: width class, navigation chrome, where the now-playing
 * player sits, and an optional cap on the content width.
 */
data class AppLayout(
    val width: WidthClass,
    /** The navigation chrome: the dock or the rail. */
    val nav: NavChrome,
    /** Where the now-playing player is shown. */
    val nowPlaying: NowPlaying,
    /** Maximum content width in dp, or null for no limit. */
    val contentMaxWidthDp: Int?,
) {
    /** true when the player sits beside the content (PANE or STRIP). */
    val sidePlayer: Boolean get() = nowPlaying == NowPlaying.PANE || nowPlaying == NowPlaying.STRIP
}
