/*
 * Adapts the shared PlayerConnection to the RoomPlayer a room drives. The names match one to one,
 * except the rate (PlayerConnection's sync rate), playing a song at once (queued next, then
 * skipped to) and playAll, which a room always starts as a list of its own.
 */
package com.drameto.data.together

import com.drameto.data.model.Song
import com.drameto.playback.PlayerConnection

class ConnectionPlayer(private val c: PlayerConnection) : RoomPlayer {
    override val connected get() = c.connected
    override val currentSong get() = c.currentSong
    override val queue get() = c.queue
    override val upNext get() = c.upNext
    override val currentIndex get() = c.currentIndex
    override val playWhenReady get() = c.playWhenReady
    override val isBuffering get() = c.isBuffering
    override val seeks get() = c.seeks
    override fun currentPositionMs() = c.currentPositionMs()
    override fun play() = c.play()
    override fun pause() = c.pause()
    override fun seekTo(positionMs: Long) = c.seekTo(positionMs)
    override fun seekToItem(index: Int, positionMs: Long) = c.seekToItem(index, positionMs)
    override fun playAll(songs: List<Song>, startIndex: Int, shuffle: Boolean, source: String, startPositionMs: Long) =
        c.playAll(songs, startIndex, shuffle, source, startPositionMs, true)
    override fun replaceUpcoming(songs: List<Song>) = c.replaceUpcoming(songs)
    override fun addToQueue(song: Song) = c.addToQueue(song)
    override fun playNow(song: Song) {
        c.playNext(song)
        c.skipNext()
    }
    override fun skipNext() = c.skipNext()
    override fun skipPrevious() = c.skipPrevious()
    override fun setRate(rate: Float) = c.setSyncRate(rate)
}
