/*
 * Small pieces the library, list and import screens share: the default name of a new playlist,
 * the "Your Episodes" count line and wash, playing a library tile without opening it, and saving
 * a daily mix as a playlist.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.graphics.Color
import com.drameto.data.history.DailyMixes
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.ShelfItem
import com.drameto.desktop.Pages
import com.drameto.desktop.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The "Your Episodes" tile and header colours. */
val episodesWash = listOf(Color(0xFF006450), Color(0xFF1ED7A5))

/** The name a new playlist gets when none is typed: "My playlist #n", n one past the count. */
fun nextPlaylistName(): String = "My playlist #${LibraryStore.playlists.value.size + 1}"

/** The count line of "Your Episodes": episodes and saved chapters, each only when there are some. */
fun yourEpisodesCount(episodes: Int, chapters: Int): String = listOfNotNull(
    episodes.takeIf { it > 0 }?.let { if (it == 1) "1 episode" else "$it episodes" },
    chapters.takeIf { it > 0 }?.let { if (it == 1) "1 chapter" else "$it chapters" },
).joinToString(" · ")

// Tile plays outlive the composition that started them.
private val plays = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * Plays the list behind a library tile: an own playlist from the store, anything else (album,
 * saved playlist, artist) fetched by its browse id. An empty or failed fetch plays nothing.
 */
fun playItem(item: ShelfItem) {
    val id = item.browseId ?: return
    val own = LibraryStore.playlists.value.firstOrNull { it.id == id }
    if (own != null) {
        if (own.songs.isNotEmpty()) Player.playAll(own.songs.map { it.toSong() }, 0)
        return
    }
    plays.launch {
        val songs = attempt { Pages.songsOf(id) }.getOrNull().orEmpty()
        if (songs.isNotEmpty()) Player.playAll(songs, 0)
    }
}

/** Saves [mix] as a new playlist of its songs, named like the mix. */
fun saveMix(mix: DailyMixes.Mix) {
    SongActions.newPlaylistWith(mix.songs, mix.title)
}
