/*
 * Click callback that starts playback of one queue entry by its uid.
 */
package com.drameto.desktop.ui

import com.drameto.desktop.Player
import com.drameto.desktop.play.QueueEntry

class PlayEntryAction(
    private val entry: QueueEntry,
) : () -> Unit {
    override fun invoke() {
        Player.playEntry(entry.uid)
    }
}
