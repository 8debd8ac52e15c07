/*
 * Holds every app setting as one serializable value, one field per group. Its JSON, flattened one
 * level, gives the dotted paths that account sync knows ("ui.videoQuality", "recentSearches").
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** All settings; each group starts at its own defaults. */
@Serializable
data class SettingsState(
    val theme: ThemeSettings = ThemeSettings(),
    val playback: PlaybackSettings = PlaybackSettings(),
    val ui: InterfaceSettings = InterfaceSettings(),
    val library: LibrarySettings = LibrarySettings(),
    val lyrics: LyricsSettings = LyricsSettings(),
    val sound: SoundSettings = SoundSettings(),
    val equalizer: EqualizerSettings = EqualizerSettings(),
    /** Newest first. */
    val recentSearches: List<String> = emptyList(),
)
