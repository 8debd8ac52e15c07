/*
 * Ticks the mixer once per tickMs until it goes inactive, then clears mixOut under the gate lock.
 */
package com.drameto.desktop

import kotlinx.coroutines.delay

/** Ticks the mixer until it is no longer active, then clears the outgoing side. */
internal suspend fun beginMix() {
    while (Player.mixer.active) {
        Player.mixer.tick()
        delay(Player.mixer.tickMs)
    }
    synchronized(Player.gate) { Player.mixOut = null }
}
