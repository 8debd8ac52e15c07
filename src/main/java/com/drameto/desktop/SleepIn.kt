/*
 * Polls the wall clock once a second and sets Player.fade as a 0 to 1 factor.
 */
package com.drameto.desktop

import kotlinx.coroutines.delay

/** Counts the sleep-timer back, holding the volume flat, then lowering it over the last part —
 *  and then pauses everything and clears the timer. */
suspend fun sleepIn(total: Long, at: Long) {
    // E.g. a total of 6 min gives a 2 min fade, and 30 min hits the 3 min cap.
    val fade = minOf(180_000L, total / 3)
    while (true) {
        val left = at - System.currentTimeMillis()
        if (left <= 0) break
        Player.fade = if (left < fade) left.toDouble() / fade else 1.0
        delay(1_000)
    }
    Player.pauseAll(); Player.fade = 1.0; Player._sleep.value = null
}
