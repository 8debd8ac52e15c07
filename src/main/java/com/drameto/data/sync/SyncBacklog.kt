/*
 * A sync collection that keeps items queued outside the outbox and moves them in on request.
 */
package com.drameto.data.sync

/** A collection with queued items that [SyncEngine] asks to refill the outbox before a push. */
interface SyncBacklog {
    /** Moves queued items into the outbox through the recorder; returns how many moved. */
    fun refill(): Int
}
