/*
 * Helpers for feeds built from several catalogue lists: the artists a set of shelves shows, and
 * several song lists woven into one.
 */
package com.drameto.data

import com.drameto.data.model.HomeShelf
import com.drameto.data.model.Song

/**
 * Artists and woven song lists for the explore and home feeds.
 */
object ExploreFeed {
    /** An artist tile: the channel to open, its name and picture. */
    data class Artist(val browseId: String, val name: String, val thumbnailUrl: String?)

    /** One song from each list in turn (first of each, then second of each …) until all run out. */
    fun weave(lists: List<List<Song>>): List<Song> {
        val out = ArrayList<Song>(lists.sumOf { it.size })
        val longest = lists.maxOfOrNull { it.size } ?: 0
        for (i in 0 until longest) for (l in lists) l.getOrNull(i)?.let { out += it }
        return out
    }

    /** The artist cards of [shelves] (cards opening an artist channel, `UC…`), each once, in order. */
    fun artistsOf(shelves: List<HomeShelf>): List<Artist> =
        shelves.asSequence().flatMap { it.items }
            .filter { it.videoId == null && it.browseId?.startsWith("UC") == true }
            .distinctBy { it.browseId }
            .map { Artist(it.browseId!!, it.title, it.thumbnailUrl) }
            .toList()
}
