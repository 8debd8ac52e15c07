/*
 * Gathers private mini-player helpers: a rounded frame modifier, remote-control commands sent
 * through KlangConnect by device id, and readers that unwrap Compose state into plain values.
 * Seeking is a send with the "seek" action plus a millisecond position.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.connect.KlangConnect
import com.drameto.data.model.Song
import com.drameto.data.podcasts.Podcasts

/**
 * Clipping comes before the background so the fill takes the 12dp rounded shape, and the border
 * reuses that shape so its outline matches.
 */
internal fun Modifier.miniFrame(fill: Color) = this
    .clip(RoundedCornerShape(12.dp))
    .background(fill)
    .border(1.dp, K.divider, RoundedCornerShape(12.dp))

/**
 * Only the device's id reaches KlangConnect, and ms defaults to null for actions that carry no
 * position.
 */
internal fun sendRemoteCommand(remote: ConnectDevice, action: String, ms: Long? = null) {
    KlangConnect.control(remote.id, action, ms)
}

/** Seeks the controlled device's track to the given position. */
internal fun seekRemote(remote: ConnectDevice, ms: Long) {
    sendRemoteCommand(remote, "seek", ms)
}

internal fun currentQueue(queue: State<List<Song>>): List<Song> {
    return queue.value
}

internal fun currentIndex(index: State<Int>): Int {
    return index.value
}

internal fun readPlaying(playing: State<Boolean>): Boolean {
    return playing.value
}

internal fun isOpen(open: State<Boolean>): Boolean {
    return open.value
}

private fun videoOn(videoOn: State<String>): String {
    return videoOn.value
}

/**
 * Paired with setBeforeValue to read and write the same mutable double state.
 */
private fun beforeValue(before: MutableDoubleState): Double {
    return before.doubleValue
}

private fun setBeforeValue(before: MutableDoubleState, value: Double) {
    before.doubleValue = value
}

private fun volumeValue(volume: State<Double>): Double {
    return volume.value
}

private fun savedEpisodes(saved: State<List<Podcasts.SavedEpisode>>): List<Podcasts.SavedEpisode> {
    return saved.value
}

private fun progressMap(progress: State<Map<String, Podcasts.Progress>>): Map<String, Podcasts.Progress> {
    return progress.value
}
