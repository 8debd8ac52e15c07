/*
 * Waits for whileMixing to return before offering, so the offer carries the gen it was started
 * with.
 */
package com.drameto.desktop

import com.drameto.data.model.Song

/** Looks up a JioSaavn URL for the wanted track and offers it as an upgrade once mixing is done. */
internal suspend fun findUpgradesJioSaavn(wanted: JioSaavn.Wanted, song: Song, gen: Int) {
    val url = JioSaavn.find(wanted) ?: return
    Player.whileMixing()
    // The URL goes in the second Upgrade slot, with the first left null.
    Player.offer(song, gen, Player.Upgrade(null, url))
}
