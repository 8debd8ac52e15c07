/*
 * Read side of a library sync, kept apart from the writing sink; everything except account
 * suspends.
 */
package com.drameto.data.library

import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song

/**
 * The YouTube reads a library sync needs: which account these playlists belong
 * to, plus the read-only pulls.
 */
interface YouTubeLibrarySource {
    /** The account these playlists belong to. */
    fun account(): String?
    suspend fun playlists(): List<ShelfItem>
    /**
     * youtubeId is the playlist id later passed to YouTubeCopySink.put.
     */
    suspend fun songs(youtubeId: String): List<Song>
    suspend fun liked(): List<Song>
}
