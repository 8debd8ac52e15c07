/*
 * Renders the mini player window's body. It collects the shared Player's queue, index and playing
 * flows as Compose state and picks the local song. When KlangConnect reports playback on another
 * device, it also builds that device's song with its artwork. Both songs go to
 * miniPlayerWindowContent inside a draggable area.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.drameto.data.connect.KlangConnect
import com.drameto.desktop.Player

/**
 * Body of the mini player window, driven by the shared [Player]. When another
 * device is playing, its song is shown instead. The whole content sits in a
 * draggable area so the window can be moved by dragging it.
 *
 *  - [withVideo]: the window is resized to make room for the video.
 */
@Composable
internal fun miniPlayerWindowBody(withVideo: Boolean, state: WindowState, window: FrameWindowScope) {
    KlangTheme.apply(rememberKlangColors())
    // Give the video room when it is shown.
    LaunchedEffect(withVideo) {
        // This effect reruns only when withVideo changes, and only a true value resizes the
        // window, so turning video off keeps the current size.
        if (withVideo) state.size = DpSize(560.dp, 160.dp)
    }
    val queue by Player.queue.collectAsState()
    val index by Player.index.collectAsState()
    // This stays a State object rather than its value, so the content reads the flag itself.
    val playing = Player.playing.collectAsState()
    // getOrNull yields null for an out-of-range index, for example index 0 on an empty queue.
    val song = queue.getOrNull(index)
    // When a device is playing elsewhere, show its song with its artwork.
    val remote = KlangConnect.playingElsewhere.collectAsState().value
    // This is null whenever nothing plays elsewhere or the remote state carries no song.
    val remoteSong = remote?.state?.song?.let { raw ->
        raw.toSong().copy(thumbnailUrl = remoteArt(raw.thumbnailUrl))
    }
    window.WindowDraggableArea {
        miniPlayerWindowContent(remote, remoteSong, song, withVideo, playing)
    }
}

private fun miniPlayerSeek(actions: MiniActions, position: Long) {
    actions.seek(position)
}
