/*
 * Runs the song actions behind menus: downloads, queueing, radio, playlists, likes, links and
 * hiding. Queueing checks three destinations in a fixed order: a followed Together room, then a
 * Connect device playing elsewhere, then the local PlayQueue. The first one that accepts the songs
 * ends the call. Most actions end with a Toasts message, and the hide actions attach an undo to
 * it.
 */
package com.drameto.desktop.ui

import com.drameto.data.connect.KlangConnect
import com.drameto.data.download.Downloads
import com.drameto.data.library.LibraryStore
import com.drameto.data.library.SongRef
import com.drameto.data.model.Song
import com.drameto.data.reco.Recommendations
import com.drameto.data.settings.AppSettings
import com.drameto.data.together.Together
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext
import com.drameto.desktop.play.PlayQueue
import com.drameto.desktop.play.RoomControls
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * Library actions shared by the song menus and other surfaces: add-to-playlist,
 * like, download, copy-link and the like. Each one confirms itself with a toast.
 */
internal object SongActions {
    /**
     * Removes the download when every selected song is already kept or coming;
     * otherwise downloads only the missing ones, so a partial album or playlist
     * is completed instead of wiped.
     */
    fun toggleDownload(songs: List<Song>) {
        // The selection's wanted list drives both branches. For example, with 5 wanted and 3
        // already kept or coming, the 2 missing ones are queued and the toast reads "Downloading 2
        // songs for offline".
        val sel = Downloads.selection(songs)
        // An empty selection does nothing and shows no toast.
        if (sel.wanted.isEmpty()) return
        val have = keptOrComing(sel)
        if (have.size == sel.wanted.size) {
            Downloads.removeAll(sel.wanted)
            Toasts.show("Download removed from this PC")
        } else {
            // This relies on have holding videoIds, so membership is matched by id and not by Song
            // equality.
            val missing = sel.wanted.filterNot { it.videoId in have }
            Downloads.enqueueAll(missing)
            Toasts.show("Downloading ${count(missing.size)} for offline")
        }
    }

    /** "3 songs" / "1 song" for the toasts. */
    private fun count(n: Int): String = if (n == 1) "1 song" else "$n songs"

    /**
     * Queue up a batch right after what's playing. In a followed room the songs go to
     * the room queue, a Connect session takes them, and an empty queue plays them.
     */
    fun playNext(songs: List<Song>) {
        if (songs.isEmpty()) return
        if (toRoom(songs)) return
        if (toConnect(songs, next = true)) return
        // With nothing queued there is nothing to insert after, so the batch starts playing from
        // its first song and no toast is shown here.
        if (PlayQueue.entries.value.isEmpty()) Player.playAll(songs, 0) else {
            PlayQueue.playNext(songs)
            Toasts.show(if (songs.size == 1) "Playing next" else "${count(songs.size)} playing next")
        }
    }

    /** Send the songs to the device playing this session; true when it took them. */
    private fun toConnect(songs: List<Song>, next: Boolean): Boolean {
        // With no remote device, this returns false and the caller falls through to the local
        // queue.
        val there = KlangConnect.playingElsewhere.value ?: return false
        // If the remote device refuses the songs, this also returns false, so the songs land in
        // the local queue instead.
        if (!KlangConnect.queueThere(songs.map { SongRef.of(it) }, next)) return false
        val what = count(songs.size)
        Toasts.show(
            if (next) "$what playing next on ${there.name}"
            else "$what added to the queue on ${there.name}",
        )
        return true
    }

    /** Hands the songs to the room while following one; true when it did. */
    private fun toRoom(songs: List<Song>): Boolean {
        val room = Together.room.value
        // A null room and a room that isn't being followed both fail this check.
        if (room?.following != true) return false
        // Songs are handed over one at a time and no toast is shown.
        songs.forEach { RoomControls.toRoom(it) }
        return true
    }

    fun addToQueue(songs: List<Song>) {
        if (songs.isEmpty()) return
        if (toRoom(songs)) return
        if (toConnect(songs, next = false)) return
        // This takes the same fallback as playNext, except that a non-empty queue gets the songs
        // appended at the end.
        if (PlayQueue.entries.value.isEmpty()) Player.playAll(songs, 0) else {
            PlayQueue.addToQueue(songs)
            Toasts.show(if (songs.size == 1) "Added to queue" else "${count(songs.size)} added to queue")
        }
    }

    /**
     * A radio: the song first, then the picks of the configured recommender.
     * If the picks can't be fetched, the radio is just the song.
     */
    suspend fun startRadio(song: Song) {
        // Any failure, including reading the settings, leaves the picks empty, so the radio still
        // starts with the seed song.
        val after = runCatching {
            val recommender = AppSettings.playback.value.recommender
            Recommendations.after(song, recommender).songs
        }.getOrElse { emptyList() }
        // Removes the seed from the picks so it isn't played twice. For example, seed A with picks
        // [A, B, C] gives [A, B, C] and not [A, A, B, C].
        val queue = listOf(song) + after.filterNot { it.videoId == song.videoId }

        Player.playAll(queue, 0, PlayContext("Radio from ${song.title}", null, PlayContext.Kind.RADIO))
    }

    fun addToPlaylist(songs: List<Song>, playlistId: String) {
        // An unknown playlist id adds nothing and shows no toast.
        val pl = LibraryStore.playlist(playlistId) ?: return
        LibraryStore.addAllToPlaylist(playlistId, songs)
        Toasts.show("Added to ${pl.name}")
    }

    fun newPlaylistWith(songs: List<Song>, name: String): String {
        val id = LibraryStore.createPlaylist(name, first = songs.firstOrNull())
        // Only the songs after the first are added here, so the first song is left to
        // createPlaylist's first. A single-song list adds nothing at this step.
        if (songs.size > 1) LibraryStore.addAllToPlaylist(id, songs.drop(1))
        // Reads the name back from the store, falling back to the requested name if the playlist
        // can't be found.
        val final = LibraryStore.playlist(id)?.name ?: name
        Toasts.show("Added to $final")
        return id
    }

    fun setLiked(songs: List<Song>, liked: Boolean) {
        songs.forEach { LibraryStore.setLiked(it, liked) }
        // One toast covers the whole batch, and it is shown even for an empty list.
        Toasts.show(if (liked) "Added to Liked songs" else "Removed from Liked songs")
    }

    fun removeFromPlaylist(playlistId: String, song: Song) {
        val pl = LibraryStore.playlist(playlistId) ?: return
        // Only the first entry with a matching videoId is removed, by its position.
        val index = pl.songs.indexOfFirst { it.videoId == song.videoId }
        // A song that isn't in the playlist does nothing and shows no toast.
        if (index < 0) return
        val removed = LibraryStore.removeUndoably(playlistId, index) ?: return
        Toasts.show("Removed from ${pl.name}") { LibraryStore.undoRemove(removed) }
    }

    /** The song's canonical link. */
    fun linkOf(song: Song): String = "https://music.youtube.com/watch?v=${song.videoId}"

    fun copyLink(song: Song) {
        clipboard(linkOf(song))
        Toasts.show("Link copied")
    }

    /** Where copied links go; the system clipboard, failures ignored. */
    internal var clipboard: (String) -> Unit = { text ->
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }
    }

    /**
     * "Not interested": hide the song, drop it from the queue and skip it if it's
     * playing. The toast offers an undo that unhides it.
     */
    fun notInterested(song: Song) {
        LibraryStore.hideSong(song)
        PlayQueue.notInterested(song.videoId) // keep the queue in step - not only the list you clicked
        // Compares against the current entry after the queue update, and skips only if the hidden
        // song is the one playing.
        if (PlayQueue.current?.song?.videoId == song.videoId) Player.next()

        // The undo only unhides the song; it doesn't put it back in the queue.
        Toasts.show("Hidden from your recommendations") { LibraryStore.unhideSong(song.videoId) }
    }

    /** Dislikes the song, drops it from the queue and skips it if it's playing. */
    fun dislike(song: Song) {
        LibraryStore.dislike(song)
        // Same as hide: drop it from the queue and skip it if it's playing.
        PlayQueue.notInterested(song.videoId)
        if (PlayQueue.current?.song?.videoId == song.videoId) Player.next()
        Toasts.show("You won't hear it in autoplay again")
    }

    /**
     * Never suggest this song's artist again. The toast that confirms it offers an
     * undo that unhides the artist.
     */
    fun dontPlayArtist(song: Song) {
        // When hideArtist returns null, nothing is shown.
        val hidden = LibraryStore.hideArtist(song) ?: return
        Toasts.show("${hidden.name} won't be suggested") {
            LibraryStore.unhideArtist(hidden.key)
        }
    }
}
