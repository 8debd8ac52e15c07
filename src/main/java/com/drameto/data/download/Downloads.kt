/*
 * Passes the download operations through to DesktopDownloads, adding a few helpers built from the
 * live entry map. doneNow and selection read the StateFlow's current value, so they reflect
 * entries at the moment of the call. The batch calls run the single-song calls in order. Lyrics
 * are never located here, because lyricsFileFor always returns null.
 */
package com.drameto.data.download

import com.drameto.data.model.Song
import com.drameto.desktop.downloads.DesktopDownloads
import java.io.File
import kotlinx.coroutines.flow.StateFlow

/**
 * Facade over the downloads manager.
 */
object Downloads {

    /** Every entry the manager knows about, keyed by videoId. */
    val entries: StateFlow<Map<String, DownloadEntry>> get() = DesktopDownloads.entries

    /** Synchronous snapshot. */
    fun entryNow(videoId: String): DownloadEntry? = DesktopDownloads.entryNow(videoId)

    /** Entries whose state is DONE. */
    fun doneNow(): List<DownloadEntry> =
        entries.value.values.filter { it.state == DownloadState.DONE }

    /** The audio file. */
    fun fileFor(videoId: String): File? = DesktopDownloads.fileFor(videoId)

    /** Where the cover art is saved. */
    fun artFor(videoId: String): File? = DesktopDownloads.artFor(videoId)

    /** Where the lyrics were saved. Desktop does not write lyrics, so this is always null. */
    @Suppress("UNUSED_PARAMETER")
    fun lyricsFileFor(videoId: String): File? = null

    /** How a set of songs relates to what is downloaded. */
    fun selection(songs: List<Song>): DownloadSelection = downloadSelection(songs, entries.value)

    /** Queue one song. */
    fun enqueue(song: Song) = DesktopDownloads.enqueue(song)

    /** Queue a batch. */
    fun enqueueAll(songs: List<Song>) = songs.forEach(::enqueue)

    /**
     * Only the manager's entry is removed. DownloadedLists is not touched, so a saved list can
     * still name this videoId in its songIds.
     */
    fun remove(videoId: String) = DesktopDownloads.remove(videoId)

    /** Remove a batch by calling [remove] for each song. */
    fun removeAll(songs: List<Song>) = songs.forEach { remove(it.videoId) }

    /** Remove every download. */
    fun removeEverything() = DesktopDownloads.removeEverything()

    /** Queue the entry again. */
    fun retry(videoId: String) = DesktopDownloads.retry(videoId)

    /** On-disk size of the downloads. */
    fun usedBytes(): Long = DesktopDownloads.usedBytes()

    /** Force the persisted index to disk. */
    fun flush() = DesktopDownloads.flush()
}
