/*
 * Offers a matching server copy as the third Upgrade slot, after mixing.
 */
package com.drameto.desktop

import com.drameto.data.model.Song

internal suspend fun findUpgradesServer(song: Song, wanted: JioSaavn.Wanted, gen: Int) {
    // durationSec is scaled to milliseconds, so 215 becomes 215000L.
    val hit = runCatching { ServerCopy.find(song, (wanted.durationSec * 1000).toLong()) }.getOrNull() ?: return
    Player.whileMixing()
    Player.offer(song, gen, Player.Upgrade(null, null, hit))
}
