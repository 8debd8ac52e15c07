/*
 * Picks what the mini player window shows, in priority order: a remote device with a known track,
 * a "Nothing playing" placeholder, or local playback. The remote branch reads state from the
 * device and builds click handlers that send commands back to it. The local branch takes its
 * progress from rememberProgress and chooses between video and plain content.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.connect.KlangConnect
import com.drameto.data.model.Song
import com.drameto.desktop.rememberProgress

/**
 * The player view for [MiniPlayerWindow]. While the desktop controls a remote device
 * it previews that device's current track and drives its playback (play/pause,
 * previous/next, seek); otherwise it mirrors the local playback, including the video
 * surface when [withVideo].
 */
@Composable
internal fun miniPlayerWindowContent(
    remote: ConnectDevice?,
    remoteSong: Song?,
    song: Song?,
    withVideo: Boolean,
    playingState: State<Boolean>,
) {
    // The remote view needs both the device and its track; a device without a song falls through
    // to the local branches.
    if (remote != null && remoteSong != null) {
        // The position lambda is remembered per device, so rememberRemotePosition gets the same
        // function on each recomposition until the remote changes.
        val remotePositionMs = rememberRemotePosition(remote, remember(remote) { { KlangConnect.remotePositionMs(remote) } })
        val remotePlaying = remote.state?.playing == true
        // With no reported state, duration falls back to 0.
        val remoteDuration = remote.state?.durationMs ?: 0L
        MiniPlayerContent(
            song = remoteSong,
            playing = remotePlaying,
            positionMs = remotePositionMs,
            durationMs = remoteDuration,
            actions = MiniActions(
                // Reads the remote state at click time, so the toggle follows the device.
                toggle = remember(remote) { { sendRemoteCommand(remote, if (remote.state?.playing == true) "pause" else "play") } },
                previous = remember(remote) { { sendRemoteCommand(remote, "previous") } },
                next = remember(remote) { { sendRemoteCommand(remote, "next") } },
                seek = remember(remote) { { it: Long -> seekRemote(remote, it) } },
            ),
            // Mirror/drive the remote device's podcast play speed too.
            episode = if (remoteEpisode(remote)) {
                // Speed is keyed into the remembered handler below, so a new speed from the device
                // rebuilds it and the next press cycles from the current value.
                val speed = remote.state?.episode?.speed
                val live = remoteLive(remote)
                MiniEpisode(
                    // Live streams show no speed.
                    speed = speed.takeIf { !live },
                    live = live,
                    onSpeed = remember(speed, remote, remoteSong) {
                        {
                            // With no known speed, pressing cycle does nothing.
                            if (speed != null) {
                                // The remote song's videoId goes with the command, tying the speed
                                // change to the track shown.
                                KlangConnect.control(remote.id, "episodeSpeed", value = nextSpeed(speed), songId = remoteSong.videoId)
                            }
                        }
                    },
                )
            } else null,
        )
    } else if (song == null) {
        // Shown only when no remote track is shown and there is no local song.
        Box(
            modifier = Modifier.fillMaxSize().miniFrame(K.panel),
            contentAlignment = Alignment.Center,
        ) { Text("Nothing playing", color = K.ink3) }
    } else {
        // Video and plain content read the same progress for this song.
        val progress = rememberProgress(song)
        if (withVideo) MiniVideoContent(song = song, playing = readPlaying(playingState), positionMs = progress.positionMs, durationMs = progress.durationMs)
        else MiniPlayerContent(song = song, playing = readPlaying(playingState), positionMs = progress.positionMs, durationMs = progress.durationMs)
    }
}
