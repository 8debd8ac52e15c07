/*
 * Defines the closed set of desktop navigation destinations as one sealed interface, so a `when`
 * over a Page must cover every case or use an else branch. Argument-free destinations are data
 * objects with a single instance each, while data classes compare by their fields, so two pages
 * holding the same key are equal.
 */
package com.drameto.desktop.ui

import com.drameto.data.history.DailyMixes
import com.drameto.data.model.ShelfItem
import com.drameto.desktop.play.PlayContext
import com.drameto.desktop.ui.settings.SettingsSection

/**
 * Desktop navigation destinations.
 */
sealed interface Page {
    data object Home : Page
    data object Explore : Page
    /** [filter] narrows the results; `ALL` = everything. */
    data class Search(val query: String = "", val filter: SearchFilter = SearchFilter.ALL) : Page
    data object Library : Page
    /**
     * Album, Artist and Show are keyed by a browseId, while Playlist uses a plain id.
     */
    data class Album(val browseId: String) : Page
    data class Playlist(val id: String) : Page
    data class Artist(val browseId: String) : Page

    /** Your Liked Songs. */
    data object LikedSongs : Page

    /** Your offline downloads. */
    data object Downloads : Page

    /** On-device audio files. */
    data object LocalFiles : Page

    /** Podcast library shelf. */
    data object Podcasts : Page
    data class Show(val browseId: String) : Page

    /** Your saved podcast episodes. */
    data object YourEpisodes : Page
    /** A podcast episode, identified by its [videoId]. */
    data class Episode(val videoId: String) : Page
    /** A book, identified by its [id]. */
    data class Book(val id: String) : Page
    /** The radio feed. */
    data object Radio : Page
    data object History : Page
    /** A titled grid of shelf cards. */
    data class Cards(val title: String, val items: List<ShelfItem>) : Page
    /** Speed Dial — the pinned-pages launcher. */
    data object SpeedDial : Page
    data object Replay : Page
    data class Wrapped(val year: Int) : Page
    /** A smart playlist, identified by its [id]. */
    data class Smart(val id: String) : Page
    /**
     * Created with no argument, this opens on the KLANG_ACCOUNT section.
     */
    data class Settings(
        val section: SettingsSection = SettingsSection.KLANG_ACCOUNT,
    ) : Page
    /**
     * The params value may be null; it still takes part in equality, along with title and
     * browseId.
     */
    data class Mood(val title: String, val browseId: String, val params: String?) : Page

    /** A single daily mix. */
    data class Mix(val mix: DailyMixes.Mix) : Page

    /**
     * The full grid behind a shelf of [title]'s page (e.g. kind "albums"), loaded from
     * [browseId] with [params] and played as [context].
     */
    data class Gridded(
        val title: String, val kind: String, val browseId: String, val context: PlayContext,
        val params: String? = null,
    ) : Page
}
