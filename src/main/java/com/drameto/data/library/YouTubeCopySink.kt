/*
 * Abstracts the store that receives YouTube playlist copies: put and drop write into it, and skip
 * exposes ids a sync reads before importing.
 */
package com.drameto.data.library

import com.drameto.data.model.Song

/**
 * Where YouTube playlist copies land.
 */
interface YouTubeCopySink {
    /** YouTube playlist ids the import should skip. */
    val skip: Set<String>
    val copies: Set<String>

    /**
     * Upsert the copy of [youtubeId] made or refreshed from [songs]. [coverUrl] is
     * where the cover is saved from.
     */
    fun put(youtubeId: String, name: String, songs: List<Song>, coverUrl: String?, account: String?)

    /** Drop every copy YouTube no longer holds. See [YouTubeCopies.drop]. */
    fun drop(keep: Set<String>, account: String?)
}
