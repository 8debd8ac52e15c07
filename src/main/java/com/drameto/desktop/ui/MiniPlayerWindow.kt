/*
 * The always-on-top mini player window: composed beside the main window while MiniPlayer.open is
 * true, undecorated, placed where it was last left (DesktopPrefs.miniPlayerAt), sized for audio or
 * for the episode video, saving each move through MiniPlayerPositionSaver.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.Player
import com.drameto.desktop.rememberLogo

/**
 * The mini player window. It shows the video presentation while the playing song's episode video
 * is on ([EpisodeVideo.on]); closing it only clears [MiniPlayer.open].
 */
@Composable
fun MiniPlayerWindow() {
    val open = MiniPlayer.open.collectAsState()
    if (!isOpen(open)) return
    val queue = Player.queue.collectAsState()
    val index = Player.index.collectAsState()
    val videoOn = EpisodeVideo.on.collectAsState()
    val songId = currentQueue(queue).getOrNull(currentIndex(index))?.videoId
    val withVideo = songId != null && songId == videoOn.value
    val at = DesktopPrefs.miniPlayerAt.value
    val state = rememberWindowState(
        position = if (at != null) WindowPosition(at.first.dp, at.second.dp) else WindowPosition(Alignment.BottomEnd),
        size = if (withVideo) MINI_VIDEO else MINI_AUDIO,
    )
    Window(
        onCloseRequest = MiniPlayer::close,
        state = state,
        title = "Klang mini player",
        icon = rememberLogo("logo/app.svg"),
        undecorated = true,
        resizable = false,
        alwaysOnTop = true,
    ) {
        miniPlayerWindowBody(withVideo, state, this)
        // Composed after the body, so the preset size wins over the body's own resize.
        LaunchedEffect(withVideo) { sizeMiniPlayerWindow(withVideo, state, this@Window) }
        LaunchedEffect(state) { snapshotFlow { state.position }.collect(MiniPlayerPositionSaver) }
    }
}
