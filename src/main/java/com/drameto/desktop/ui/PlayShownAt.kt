/*
 * Plays the shown songs starting at the clicked index, as a function object that can be passed
 * wherever a (Int) -> Unit is expected.
 */
package com.drameto.desktop.ui

import com.drameto.data.model.Song
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

/** Plays [shown] from [at] when a song in it is clicked. */
internal class PlayShownAt(
    private val shown: List<Song>,
    private val context: PlayContext,
) : (Int) -> Unit {
    override fun invoke(at: Int) {
        Player.playAll(shown, at, context)
    }
}
