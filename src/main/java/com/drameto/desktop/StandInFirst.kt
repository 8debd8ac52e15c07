/*
 * Suspends on stand.find, then calls the swap, the reopen of the current entry and aheadStandIn in
 * that order.
 */
package com.drameto.desktop

import com.drameto.data.library.SongStandIns
import com.drameto.desktop.play.PlayQueue
import com.drameto.desktop.play.QueueEntry

/** Finds the replacement, then swaps it in and reopens the current entry unless the listener has
 *  moved on. */
suspend fun standInFirst(stand: SongStandIns, entry: QueueEntry, skipping: Boolean) {
    stand.find(entry.song)
    // Compared by entry uid, so moving to any other entry cancels the swap.
    if (PlayQueue.current?.uid != entry.uid) return
    Player.standInFirstSwap(stand, entry)
    Player.openCurrent(skipping, true)
    Player.aheadStandIn()
}
