/*
 * An access-ordered LinkedHashMap that drops its least recently used entry once it holds more than
 * 300.
 */
package com.drameto.data.spotify

internal class FoundCache(
) : LinkedHashMap<String, SpotifyWebPlayer.Found>(64, 0.75f, true) {
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, SpotifyWebPlayer.Found>?,
    ): Boolean {
        return size > 300
    }
}
