/*
 * Connect controls and reads a local player through this interface. busy gates commands, and
 * snapshot publishes state. place and playPlace move queues in and out. Transport commands must be
 * implemented, while queue commands default to doing nothing.
 */
package com.drameto.data.connect

import com.drameto.data.library.SongRef
import com.drameto.playback.QueueStore
import kotlinx.coroutines.flow.StateFlow

/**
 * The player Connect drives and describes.
 */
interface ConnectPlayer {

    /** Why commands are refused right now; null when none are. */
    val busy: String?

    /** Commands will be honoured. */
    val available: Boolean get() = busy == null

    /**
     * Being a StateFlow, it always holds a current value, which positionNow reads by default.
     */
    val snapshot: StateFlow<PlayerSnapshot>

    /** The current playback position; by default the snapshot's. */
    fun positionNow(): Long = snapshot.value.positionMs

    /** Our queue, for a drop hand-back and a takeover memory. */
    fun place(): QueueStore.Saved?

    fun canPlay(ref: SongRef): Boolean

    /** Start playing [place]; null on success, or a message saying why not. */
    fun playPlace(place: QueueStore.Saved): String?

    /**
     * These have no default, so every player must implement them.
     */
    fun play()
    fun pause()
    fun next()
    fun previous()
    fun seekTo(ms: Long)
    fun setVolume(v: Float)

    // Queue commands; by default they do nothing.
    fun jumpTo(index: Int) {}
    /**
     * Like jumpTo, these default to doing nothing, so a player without a queue silently ignores
     * them.
     */
    fun removeAt(index: Int) {}
    fun move(from: Int, to: Int) {}
    fun enqueue(songs: List<SongRef>, next: Boolean) {}
    fun setShuffle(on: Boolean) {}
    fun setRepeat(mode: Int) {}
    fun setEpisodeSpeed(songId: String, speed: Float) {}
    fun setEpisodeVideo(songId: String, on: Boolean) {}
}
