/*
 * Polls shared Player state, reading Player.generation under Player.gate so a superseded start is
 * dropped; Player.held is cleared only when it still belongs to this generation.
 */
package com.drameto.desktop

import com.drameto.data.model.Song
import com.drameto.desktop.play.Online
import kotlinx.coroutines.delay

/** Waits while playback isn't wanted or the connection is down, checking every two seconds, then
 *  starts the base from [atMs] unless the generation has moved on. */
suspend fun holdUntilOnline(song: Song, gen: Int, atMs: Long, opus: Boolean) {
    while (true) {
        val stillWanted = synchronized(Player.gate) { gen == Player.generation }
        if (!stillWanted) { Player.held?.takeIf { it.gen == gen }?.let { Player.held = null }; return }
        if (Player.wanted && Online.check()) break
        delay(2_000)
    }
    // Checked again after the loop because the generation can change during Online.check or the
    // last delay.
    val stillWanted = synchronized(Player.gate) { gen == Player.generation }
    if (!stillWanted) { Player.held?.takeIf { it.gen == gen }?.let { Player.held = null }; return }
    Player.held = null
    Player._loading.value = true
    Player.startBase(song, gen, atMs, opus)
}
