/*
 * Exceptions from the FLAC search end the lookup quietly, as a null result does, with no offer.
 */
package com.drameto.desktop

import com.drameto.data.model.Song

internal suspend fun findUpgradesLossless(wanted: JioSaavn.Wanted, song: Song, gen: Int) {
    val flac = runCatching { Addons.findFlac(wanted) }.getOrNull() ?: return
    Player.whileMixing()
    // The FLAC result goes in the first slot, with no URL.
    Player.offer(song, gen, Player.Upgrade(flac, null))
}
