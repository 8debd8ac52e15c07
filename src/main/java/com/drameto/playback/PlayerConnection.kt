/*
 * Bridges the shared playback interface to the desktop Player and PlayQueue singletons. Read-side
 * flows either pass through those singletons' flows or are derived with combine and kept hot in a
 * private scope. Commands forward to Player or PlayQueue. Queue-replacing or jumping commands
 * first call roomTakesOver so a room guest's own queue and position are set aside.
 */
package com.drameto.playback

import com.drameto.data.model.Song
import com.drameto.data.together.Together
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayQueue
import com.drameto.desktop.together.DesktopTogether
import com.drameto.desktop.together.fromRoom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

val ArtworkHosts: List<String> = listOf("googleusercontent.com", "ytimg.com", "ggpht.com")

class PlayerConnection {

    // Always true, since nothing in this class writes to it.
    val connected: StateFlow<Boolean> = MutableStateFlow(true)

    // SupervisorJob keeps one failing stateIn collector from cancelling the others in this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val queue: StateFlow<List<Song>> get() = PlayQueue.songs
    val currentIndex: StateFlow<Int> get() = PlayQueue.index
    // Seeded from current values so it is correct before combine first emits; getOrNull gives null
    // when the index is past the end, such as with an empty queue.
    val currentSong: StateFlow<Song?> = combine(PlayQueue.songs, PlayQueue.index) { s, i -> s.getOrNull(i) }
        .stateIn(scope, SharingStarted.Eagerly, PlayQueue.songs.value.getOrNull(PlayQueue.index.value))
    val upNext: StateFlow<List<Int>> =
        combine(PlayQueue.entries, PlayQueue.index) { e, i -> QueueTimeline.upcomingUser(e.map { it.tier }, i) }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())
    // Loading counts as playing, so a song still buffering reads as wanting to play.
    val playWhenReady: StateFlow<Boolean> =
        combine(Player.playing, Player.loading) { p, l -> p || l }
            .stateIn(scope, SharingStarted.Eagerly, Player.playing.value || Player.loading.value)

    val isBuffering: StateFlow<Boolean> get() = Player.loading
    val seeks: SharedFlow<Unit> get() = Player.handSeeks
    fun currentPositionMs(): Long = Player.positionMs()

    fun setSyncRate(rate: Float) = Player.setSyncRate(rate)

    fun play() {
        // toggle only flips state, so it is called just when neither playing nor loading; a second
        // play() does nothing.
        if (!Player.playing.value && !Player.loading.value) Player.toggle()
    }

    fun pause() {
        if (Player.playing.value || Player.loading.value) Player.toggle()
    }

    fun seekTo(positionMs: Long) = Player.seekTo(positionMs, false)

    fun seekToItem(index: Int, positionMs: Long) {
        // Out-of-range indices are ignored, e.g. index 3 in a three-song queue returns before
        // anything is set aside.
        if (index !in 0 until PlayQueue.entries.value.size) return
        roomTakesOver()
        // The same index seeks inside the current song rather than restarting it through playAt.
        if (index == PlayQueue.index.value) Player.seekTo(positionMs, false) else Player.playAt(index, positionMs)
    }

    fun playAll(songs: List<Song>, startIndex: Int, shuffle: Boolean, source: String, startPositionMs: Long, fromList: Boolean) {
        // Checked before roomTakesOver so an empty call leaves the queue untouched.
        if (songs.isEmpty()) return
        roomTakesOver()
        PlayQueue.playRoom(songs.map { fromRoom(it) }, startIndex)
        // Plays from the index playRoom settled on rather than startIndex directly.
        Player.playAt(PlayQueue.index.value, startPositionMs)
    }

    fun replaceUpcoming(songs: List<Song>) {
        roomTakesOver()
        PlayQueue.replaceUpcoming(songs.map { fromRoom(it) })
    }

    fun addToQueue(song: Song) = PlayQueue.addToQueue(listOf(fromRoom(song)))

    fun playNext(song: Song) = PlayQueue.playNext(listOf(fromRoom(song)))

    fun skipNext() = Player.next()

    fun skipPrevious() = Player.previous()

    /* In a room this client does not host, the current queue is set aside at the
       current position before the room's songs take over. */
    private fun roomTakesOver() {
        val r: Together.Room? = DesktopTogether.room.value
        if (r != null && !r.hosting) PlayQueue.keepAside(Player.positionMs())
    }
}
