/*
 * Adapts an (index, item) key function to an index-only lookup.
 */
package com.drameto.desktop

/**
 * Computes the per-row key of the synced-lyrics list by passing each index and its item to
 * the caller's [key] function.
 */
internal class SyncedLyricsItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws from the list access.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
