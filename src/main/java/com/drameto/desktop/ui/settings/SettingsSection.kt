/*
 * Lists the settings pages, each with a title and a one-line subtitle. The companion picks the
 * pages to show by filtering the enum's entries against a fixed set.
 */
package com.drameto.desktop.ui.settings

enum class SettingsSection(val title: String, val sub: String) {
    KLANG_ACCOUNT("Klang account",
        "Your library, likes, playlists, settings and services, on every device you sign in to."),
    CONNECTED_SERVICES("Connected services",
        "All optional. Songs play from YouTube Music whether you sign in or not."),
    SOUND("Sound and quality", "Streaming quality, loudness and where Klang plays."),
    AUDIO_SOURCES("Audio sources",
        "Where songs come from. YouTube Music is lossy; lossless needs a source you add."),
    PLAYBACK("Playback", "What happens between songs, and what Klang plays when your queue ends."),
    LYRICS("Lyrics", "Sync, look and where lyrics come from."),
    APPEARANCE("Appearance", "Theme and colour."),
    PLAYER("Player", "The player bar, the right panel and full screen."),
    DOWNLOADS("Downloads", "Songs kept on this PC for offline listening."),
    STARTUP("Startup and window", "How Klang starts, closes and sits in the tray."),
    ABOUT("About", "Klang for Windows, made by Sam Rivers.");

    companion object {
        /** Sections that are shown in the settings list. */
        private val READY = setOf(
            KLANG_ACCOUNT, CONNECTED_SERVICES, SOUND, AUDIO_SOURCES, PLAYBACK, LYRICS,
            APPEARANCE, PLAYER, DOWNLOADS, STARTUP, ABOUT,
        )

        /**
         * The result keeps declaration order, not set order. READY now holds every entry, so this
         * equals entries; dropping a constant from READY hides that page without reordering the
         * others.
         */
        val listed: List<SettingsSection> get() = entries.filter { it in READY }
    }
}
