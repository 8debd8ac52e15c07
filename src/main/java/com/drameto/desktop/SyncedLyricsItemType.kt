/*
 * Gives every row index a null content type.
 */
package com.drameto.desktop

/**
 * Row content type for the synced-lyrics list. Every row uses the default (null) type.
 */
internal class SyncedLyricsItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item still throws for an out-of-range index.
        items[index]
        return null
    }
}
