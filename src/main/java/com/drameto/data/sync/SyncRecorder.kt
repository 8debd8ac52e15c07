/*
 * Gives adapters one place to mint ids, stamp and queue edits, check known items and signal
 * changes; recordAll fans a batch out to record, one item at a time.
 */
package com.drameto.data.sync

import kotlinx.serialization.json.JsonElement

/**
 * What an adapter records through, so item ids, versions and the local clock are kept in one
 * place instead of in every adapter.
 */
interface SyncRecorder {
    /** Mint the stable item id for `(collection, naturalKey)`. */
    fun itemId(collection: String, naturalKey: String): String

    /**
     * Stamp [body] as the newest state for `(collection, id)` and queue it for upload.
     * Returns the version it committed under. [deleted] marks the edit as a deletion.
     */
    fun record(
        collection: String,
        id: String,
        body: JsonElement,
        deleted: Boolean = false,
    ): Hlc

    /**
     * Record each of [items]. Returns per item what [record] would: the committed version, or null
     * where it threw [IllegalArgumentException], so one bad body fails only itself.
     */
    fun recordAll(collection: String, items: List<Pair<String, JsonElement>>): List<Hlc?> =
        items.map { (id, body) ->
            try {
                // Each item is recorded on its own, in input order, so the result list lines up
                // index by index with items.
                record(collection, id, body)
            } catch (e: IllegalArgumentException) {
                // Only IllegalArgumentException becomes null; any other exception escapes and
                // stops the remaining items.
                null
            }
        }

    /** Whether this item `(collection, id)` is already known. */
    fun knows(collection: String, id: String): Boolean

    /** Tell the sync process that local data changed. */
    fun changed()
}
