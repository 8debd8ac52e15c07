/*
 * Reads Player.generation under Player.gate after the pause, so any newer request made meanwhile
 * cancels this open.
 */
package com.drameto.desktop

import com.drameto.data.model.Song
import kotlinx.coroutines.delay

/** Waits 350 ms, then opens the current track if the generation hasn't moved on. */
internal suspend fun openCurrentAfterDelay(gen: Int, ready: Player.Upgrade, song: Song, at: Long, index: Int) {
    delay(350)
    if (synchronized(Player.gate) { gen == Player.generation }) Player.openCurrentGo(ready, song, at, gen, index)
}
