package com.drameto.desktop

import com.drameto.data.library.SongStandIns
import com.drameto.desktop.play.PlayQueue
import com.drameto.desktop.play.QueueEntry

/**
 * Looks up a stand-in for the next queued song and, if it can be played, swaps it into the queue
 * while that entry is still the next one.
 */
internal suspend fun aheadStandIn(stand: SongStandIns, next: QueueEntry, q: PlayQueue) {
    val song = stand.find(next.song, 15_000L) ?: return
    // Skip stand-ins that have no playable source.
    if (Player.sourceNow(song) == Player.Source.Unplayable) return
    // Only replace if the entry is still next in the queue when the lookup finishes.
    val stillNext = q.entries.value.getOrNull(q.index.value + 1)
    if (stillNext?.uid == next.uid) q.replaceSong(next.uid, song)
}
