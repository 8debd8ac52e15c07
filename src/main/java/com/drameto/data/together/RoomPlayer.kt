/*
 * Exposes playback state for a shared room as StateFlows, with seeks emitting one event per seek,
 * and accepts commands that change the queue, the current item, the position and the rate.
 */
package com.drameto.data.together

import com.drameto.data.model.Song

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface RoomPlayer {
    val connected: StateFlow<Boolean>
    val currentSong: StateFlow<Song?>
    val queue: StateFlow<List<Song>>

    val upNext: StateFlow<List<Int>>


    val currentIndex: StateFlow<Int>


    val playWhenReady: StateFlow<Boolean>


    val isBuffering: StateFlow<Boolean>


    /**
     * Carries Unit, so collectors learn only that a seek happened and must read currentPositionMs
     * for where.
     */
    val seeks: SharedFlow<Unit>


    fun currentPositionMs(): Long

    fun play()
    fun pause()
    fun seekTo(positionMs: Long)

    fun seekToItem(index: Int, positionMs: Long)

    fun playAll(
        songs: List<Song>,
        startIndex: Int,
        shuffle: Boolean,
        source: String,
        startPositionMs: Long,
    )

    fun replaceUpcoming(songs: List<Song>)

    fun addToQueue(song: Song)

    fun playNow(song: Song)
    fun skipNext()
    fun skipPrevious()

    fun setRate(rate: Float)
}
