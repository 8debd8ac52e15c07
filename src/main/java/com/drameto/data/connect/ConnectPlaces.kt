/*
 * Connect reads this device's queue and current play through this interface, and hands the places
 * and plays that other devices leave back to it. App backs it with QueueStore and History, while
 * None offers nothing and keeps nothing. moments merges queue changes with changes to the newest
 * local play, and each source drops its first value so that only later changes trigger a
 * re-advertise.
 */
package com.drameto.data.connect

import com.drameto.data.history.History
import com.drameto.data.history.PlayRecord
import com.drameto.data.library.SongRef
import com.drameto.playback.QueueStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * Where this device's place (its queue and what it is playing) comes from and
 * goes to, as seen by Connect.
 */
interface ConnectPlaces {
    /** Fires whenever the place may have changed and should be re-advertised. */
    val moments: Flow<Any>

    /** The local queue worth handing over, or null when there is none. */
    fun own(): QueueStore.Saved?

    /**
     * The latest unfinished play by [self] of the track the local queue is on,
     * or null when there is none.
     */
    fun playing(self: String): PlayRecord?

    /** A device put down a place we are to keep. */
    fun takePlace(place: QueueStore.Saved)

    /** A device left a record of what it heard here. */
    fun takePlay(play: PlayRecord)

    /** Backed by the app's QueueStore and History. */
    object App : ConnectPlaces {
        // QueueStore.moments skips its first value for the same reason as the History branch, and
        // map { } reduces the History branch to Unit, since only the fact of a change matters.
        override val moments: Flow<Any> = merge(
            QueueStore.moments.drop(1),
            // One emission each time the newest local play changes, skipping the first value.
            History.everyPlay
                .map { list ->
                    list.firstOrNull { it.device == null && !it.fromAccount && !it.live }?.playedAt
                }
                .distinctUntilChanged()
                .drop(1)
                .map { },
        )

        // Gives null when nothing is saved, when the song list is empty, or when the saved queue
        // is the same place as QueueStore.fromAccount.value. Otherwise it gives a trimmed copy.
        override fun own(): QueueStore.Saved? =
            QueueStore.load()
                ?.takeIf { it.songs.isNotEmpty() && !QueueStore.samePlace(it, QueueStore.fromAccount.value) }
                ?.let(QueueStore::trimmed)

        override fun playing(self: String): PlayRecord? {
            // The current track is the song at the saved index. When nothing is saved or the index
            // is out of range, getOrNull yields null and the method returns early.
            val current = QueueStore.load()?.let { it.songs.getOrNull(it.index) }?.videoId ?: return null
            // The latest own record counts only while it has not ended and its videoId matches the
            // current track. For example, an ended record, or a record of another video, gives
            // null.
            return History.ownLatest(self)
                ?.takeIf { !it.ended && it.videoId == current }
        }

        override fun takePlace(place: QueueStore.Saved) {
            QueueStore.applyFromSync(place)
        }

        override fun takePlay(play: PlayRecord) {
            History.addLive(play)
        }
    }

    /** A build with no queue: nothing to offer and nothing kept. */
    object None : ConnectPlaces {
        /**
         * This flow never emits, so nothing is ever re-advertised.
         */
        override val moments: Flow<Any> = emptyFlow()
        override fun own(): QueueStore.Saved? = null
        override fun playing(self: String): PlayRecord? = null
        override fun takePlace(place: QueueStore.Saved) {}
        override fun takePlay(play: PlayRecord) {}
    }
}
