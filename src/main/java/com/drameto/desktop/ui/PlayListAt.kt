/*
 * Starts playback of the whole list at the given index, as a (Int) -> Unit that row handlers can
 * call with the clicked position.
 */
package com.drameto.desktop.ui

import com.drameto.data.model.Song
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

/** Plays [songs] from [at], declaring [context] as what the list is. */
internal class PlayListAt(
    private val songs: List<Song>,
    private val context: PlayContext,
) : (Int) -> Unit {
    override fun invoke(at: Int) {
        Player.playAll(songs, at, context)
    }
}
