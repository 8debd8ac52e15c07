/*
 * Holds a window of upcoming queue songs that starts at a player index, so lookups shift by first;
 * for example, first=3 maps index 5 to songs[2].
 */
package com.drameto.data.connect

import com.drameto.data.library.SongRef
import com.drameto.data.model.QueueTier

/**
 * The songs ahead in the play queue, or [NONE]. [songs]`[i]` is the item at queue index
 * [first]`+i`.
 */
data class UpNext(val first: Int, val songs: List<SongRef>, val tiers: List<QueueTier>? = null) {
    /** The song at a player queue index, or `null` outside [songs]. */
    fun at(index: Int): SongRef? = songs.getOrNull(index - first)

    companion object {
        const val MAX = 50

        // Empty window, so at() always returns null.
        val NONE = UpNext(0, emptyList(), null)
    }
}
