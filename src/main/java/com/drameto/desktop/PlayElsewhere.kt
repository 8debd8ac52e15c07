/*
 * Uses shared Player state: the upgrades cache keyed by videoId, the loading and asking flows, and
 * the generation under Player.gate to discard stale results.
 */
package com.drameto.desktop

import com.drameto.data.model.Song

/** Looks for another copy of the song: a copy remembered in the last ten minutes first, then the
 *  allowed sources, then those turned off. Plays it, asks the listener, or fails as
 *  [Player.whenRefused] decides. */
suspend fun playElsewhere(song: Song, gen: Int) {
    // A remembered copy is ignored once its at is 600,000 ms old or more, e.g. one stored 11
    // minutes ago.
    val remembered = Player.upgrades[song.videoId]?.takeIf { System.currentTimeMillis() - it.at < 10 * 60_000 }
    val want = if (remembered == null) Player.wantedOf(song, true) else null
    val copy = remembered ?: want
        ?.let { Player.copies(song, it, highQuality = true, elsewhere = ServerCopy.allowed()) }
    // Turned-off sources are searched only when the allowed search found nothing.
    val hidden = if (copy == null) want?.let { Player.copiesTurnedOff(song, it) } else null
    val moved = synchronized(Player.gate) { gen != Player.generation }
    if (moved) return
    when (val r = Player.whenRefused(copy, hidden)) {
        is Player.Refused.Play -> { Player.upgrades[song.videoId] = r.copy; Player.start(song, gen, r.copy, autoplay = Player.wanted) }
        is Player.Refused.Ask -> {
            Player._loading.value = false
            // Both callbacks clear the offer and check the generation again, since the listener
            // may answer after moving on.
            Player._asking.value = Player.Offer(
                song.title, Player.sourceName(r.copy),
                play = { Player._asking.value = null; if (!synchronized(Player.gate) { gen != Player.generation }) { Player._loading.value = true; Player.start(song, gen, r.copy, autoplay = Player.wanted) } },
                skip = { Player._asking.value = null; if (!synchronized(Player.gate) { gen != Player.generation }) Player.next() },
            )
        }
        Player.Refused.Fail -> Player.fail(song, gen)
    }
}
