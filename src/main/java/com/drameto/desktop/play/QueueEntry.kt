/*
 * One place in the play queue: the song, the tier it sits in (user add, context or autoplay), a
 * uid that stays with the entry through moves, shuffles and swaps, and where the play came from.
 */
package com.drameto.desktop.play

import com.drameto.data.history.PlaySource
import com.drameto.data.model.QueueTier
import com.drameto.data.model.Song

/** A queued song. [uid] is unique for the process and never reused (see [PlayQueue]). */
data class QueueEntry(
    val song: Song,
    val tier: QueueTier,
    val uid: Long,
    /** Where the play came from, saved with the play in history; null when unknown. */
    val source: PlaySource? = null,
)
