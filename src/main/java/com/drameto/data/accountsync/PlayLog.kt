/*
 * Lets sync pull unsynced play records, mark or unmark them by key around a push, merge remote
 * records in, and apply clear markers.
 */
package com.drameto.data.accountsync

import com.drameto.data.history.PlayRecord

/**
 * Play history as seen by sync.
 */
interface PlayLog {
    /** Records not yet pushed. */
    fun unsynced(now: Long): List<PlayRecord>

    fun markSynced(keys: Set<Pair<String, Long>>, device: String)

    /** Returns the given records to the not-yet-synced state. */
    fun unmarkSynced(keys: Set<Pair<String, Long>>)

    /** Adds records received through sync. */
    fun addFromSync(records: List<PlayRecord>)

    /** Applies a clear marker with the given [before] time. */
    fun applyClear(before: Long)

    /**
     * Lets sync read the clear time currently in effect.
     */
    val clearedBefore: Long
}
