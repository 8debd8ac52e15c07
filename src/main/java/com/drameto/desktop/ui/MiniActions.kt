package com.drameto.desktop.ui

import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.desktop.AppWindow
import com.drameto.desktop.play.RoomControls

/**
 * What the mini player can trigger: transport controls, liking a song,
 * and `back`, which shows the main window and closes the mini player.
 */
internal data class MiniActions(
    val toggle: () -> Unit = RoomControls::toggle,
    val previous: () -> Unit = RoomControls::previous,
    val next: () -> Unit = RoomControls::next,
    val seek: (posMs: Long) -> Unit = RoomControls::seekTo,
    val like: (Song, Boolean) -> Unit = { song, on -> LibraryStore.setLiked(song, on) },
    val back: () -> Unit = {
        AppWindow.show()
        MiniPlayer.close()
    },
)
