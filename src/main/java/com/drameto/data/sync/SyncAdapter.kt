package com.drameto.data.sync

/**
 * A piece of client data enrolled in sync.
 *
 * [SyncRecorder.itemId] mints the stable id for a natural key, derived from the library key, the
 * collection and the natural key, so two devices converge on the same item without coordinating.
 * [SyncRecorder.record] stamps edits and queues them; [applyRemote] merges pulled bodies.
 */
interface SyncAdapter : SyncCollection {
    /** Hand the adapter its recorder so it can stamp edits and persist the bodies it applies. */
    fun attach(recorder: SyncRecorder?)
}
