/*
 * Mirrors the shared like, playlist and play-history stores into StateFlows of desktop-shaped
 * songs and playlists, and forwards edits back to those stores. The three collectors started in
 * init are the only writers of the private flows. Callers therefore see a change only after the
 * store emits it, not when their own call returns. Writes go straight to LibraryStore, History or
 * DesktopPrefs, and played returns a key that progress and listened then take.
 */
package com.drameto.desktop

import com.drameto.data.history.History
import com.drameto.data.history.PlayRecord
import com.drameto.data.library.LibraryStore
import com.drameto.data.library.LocalPlaylist
import com.drameto.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Desktop library facade. Likes, recent history, and playlists all mirror the
 * shared [LibraryStore] / [History], re-shaped into the desktop's own
 * [Song]/[Playlist] model.
 */
object Library {
    private const val RECENT = 50

    /**
     * SupervisorJob keeps one failing collector from cancelling the other two. Unconfined runs
     * each collector at once on the thread that first touches Library, until it first suspends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    private val _liked = MutableStateFlow<List<Song>>(emptyList())
    val liked: StateFlow<List<Song>> = _liked.asStateFlow()

    private val _recent = MutableStateFlow<List<Song>>(emptyList())
    val recent: StateFlow<List<Song>> = _recent.asStateFlow()

    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    init {
        // Keep the Song-shaped views in lockstep with the shared stores.
        scope.launch { LibraryStore.liked.collect { _liked.value = it.map { s -> s.toSong() } } }
        scope.launch { LibraryStore.playlists.collect { _playlists.value = it.map(::playlistOf) } }
        scope.launch {
            // distinctBy keeps the first record for each videoId in the order History gives, then
            // take caps the list; for example, 120 rows covering 70 distinct ids yield 50 songs.
            History.records.collect { rows ->
                _recent.value = rows.asSequence()
                    .distinctBy { it.videoId }
                    .take(RECENT)
                    .map { Song(it.videoId, it.title, it.artist, it.thumbnailUrl, it.durationText) }
                    .toList()
            }
        }
    }

    private fun playlistOf(p: LocalPlaylist) =
        Playlist(p.id, p.name, p.songs.map { Saved(it.videoId, it.title, it.artist, it.thumbnailUrl, it.durationText) })

    fun isLiked(id: String) = LibraryStore.isLiked(id)

    /** Sets (not toggles) the liked state. */
    fun setLiked(song: Song, liked: Boolean) = LibraryStore.setLiked(song, liked)

    /** Records a play; returns the history key for progress updates. */
    fun played(song: Song, podcast: Boolean = false) = History.record(song, 0L, podcast)

    /**
     * key is the value returned by played, which starts the record with 0 ms of progress.
     */
    fun progress(key: Long, ms: Long) = History.updateProgress(key, ms)

    fun listened(key: Long, ms: Long) = History.updateListened(key, ms)

    /**
     * Blank or whitespace-only names fall back to "New playlist".
     */
    fun createPlaylist(name: String) = LibraryStore.createPlaylist(name.trim().ifEmpty { "New playlist" })

    fun renamePlaylist(id: String, name: String) {
        val n = name.trim()
        // Blank names are ignored, so a rename never leaves a playlist with an empty name.
        if (n.isNotEmpty()) LibraryStore.renamePlaylist(id, n)
    }

    fun deletePlaylist(id: String) = LibraryStore.deletePlaylist(id)

    fun addToPlaylist(id: String, song: Song) {
        // The add goes ahead when the playlist lacks this videoId or when the lookup returns null,
        // because only a found playlist that already holds the song yields false.
        if (LibraryStore.playlist(id)?.songs?.none { it.videoId == song.videoId } != false)
            LibraryStore.addToPlaylist(id, song)
    }

    fun removeFromPlaylist(id: String, videoId: String) =
        LibraryStore.removeSongsFromPlaylist(id, listOf(videoId))

    /** Local play history, limited to [limit] records. */
    fun history(limit: Int = 10_000): List<PlayRecord> = History.records.value.take(limit)

    /** Volume preference. */
    fun volume(): Double = DesktopPrefs.volume.value.toDouble()

    fun setVolume(v: Double) { DesktopPrefs.setVolume(v) }

    data class Playlist(val id: String, val name: String, val songs: List<Saved> = emptyList()) {
        /** Up to 4 distinct song covers. */
        val covers: List<String>
            get() = songs.mapNotNull { it.cover }.distinct().take(4)
    }

    /**
     * cover and length fill Song's thumbnail and duration-text positions, in the same field order
     * that playlistOf uses.
     */
    data class Saved(val id: String, val title: String, val artist: String, val cover: String? = null, val length: String? = null) {
        fun toSong() = Song(id, title, artist, cover, length)
    }
}
