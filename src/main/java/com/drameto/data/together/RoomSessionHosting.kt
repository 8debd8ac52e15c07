/*
 * Publishes the host's room state: collectHost turns the player's flows into snapshots and sends
 * state on every change and on a fixed heartbeat, while watchSeeks adds one send per seek. Both
 * suspend until cancelled.
 */
package com.drameto.data.together

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Snapshot of the host's playback surface, built from the player's flows.
 */
private data class HostPlayback(
    val song: String?,
    val playWhenReady: Boolean,
    val isBuffering: Boolean,
    val queue: List<String>,
    val index: Int,
)

/**
 * Host playback sync. Watches the current song, the play flag, the buffering
 * flag, the queue and the current index as one combined flow; every change
 * restarts the host's state publishing.
 */
internal suspend fun RoomSession.collectHost(player: RoomPlayer) {
    /**
     * combine emits only after every source has emitted once; the song is reduced to its
     * deduplicated id, so changes to the same song's other fields don't restart the heartbeat.
     */
    val playback = combine(
        player.currentSong
            .map { it?.videoId }
            .distinctUntilChanged(),
        player.playWhenReady,
        player.isBuffering,
        player.queue.map { queue -> queue.map { it.videoId } },
        player.currentIndex,
    ) { songId, playWhenReady, isBuffering, queue, index ->
        HostPlayback(songId, playWhenReady, isBuffering, queue, index)
    }

    /**
     * With HEARTBEAT_MS at 2,000, sends go out at 0, 2,000 and 4,000 ms; a snapshot at 2,500 ms
     * cancels the pending 4,000 ms send and sends at 2,500 ms instead.
     */
    playback.collectLatest { // a new state cancels the old timer, a fresh one starts
        while (true) {
            sendState()
            delay(HEARTBEAT_MS)
        }
    }
}

/**
 * The host publishes a room state on every seek the player reports.
 */
internal suspend fun RoomSession.watchSeeks(player: RoomPlayer) {
    player.seeks.collect { sendState() }
}
