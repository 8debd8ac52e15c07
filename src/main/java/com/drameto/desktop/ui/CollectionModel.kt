/*
 * Turns one collection page, either a remote album or playlist or a local playlist, into a stream
 * of CollectionState values. load reads a local playlist straight from LibraryStore. Otherwise it
 * fetches the page through sources, parses the subtitle into kind, year and artist, and fills in
 * missing album details on each track. Once the page is published, a second update adds the "More
 * by" shelf. play and setSaved act on whatever state load last published, and rename and move call
 * refresh afterwards to pull the stored playlist back into the view.
 */
package com.drameto.desktop.ui

import com.drameto.data.SongVersion
import com.drameto.data.history.ListenedCollections
import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.library.LibraryStore
import com.drameto.data.library.SavedList
import com.drameto.data.model.ArtistPage
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns a collection page: its state, loading, playback and the save flag. Everything outside
 * the page is reached through [sources].
 */
class CollectionModel(
    private val id: String,
    private val sources: Sources = Sources(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * The raw page returned by sources.fetch; load treats a blank title together with an empty
     * song list as a failed load.
     */
    data class Fetched(
        val title: String,
        val subtitle: String,
        val cover: String?,
        val songs: List<Song>,
        /**
         * Rows of [songs] that are videos, handed to the song-version lookup in [load] when
         * songs-only is on.
         */
        val videoRows: Set<String> = emptySet(),
    )

    /**
     * Everything this model reaches the outside world through, as plain functions. The defaults
     * are the real ones.
     */
    class Sources(
        val fetch: suspend (String) -> Fetched = ::fetchCollection,
        val play: (List<Song>, Int, PlayContext) -> Unit = { songs, start, ctx ->
            Player.playAll(songs, start, ctx)
        },
        val shuffle: (List<Song>, PlayContext) -> Unit = { songs, ctx ->
            Player.shuffleAll(songs, ctx)
        },
        /** Fetches an artist page just to read its releases (the "More by" shelf). */
        val artist: suspend (String) -> ArtistPage = { id ->
            InnertubeParser.parseArtistPage(Innertube.browse(id))
        },
        /** Looks up the song version of a track. */
        val songVersion: suspend (Song) -> Song? = { song -> SongVersion.of(song) },
        /** Whether an album lists song versions only; read as the page loads. */
        val songsOnly: () -> Boolean = {
            AppSettings.playback.value.songsOnly
        },
    )

    /**
     * Starts at the default CollectionState; each successful load replaces it whole, while the
     * loading and failure paths only patch fields.
     */
    private val _state = MutableStateFlow(CollectionState())
    val state: StateFlow<CollectionState> = _state.asStateFlow()

    /**
     * The unparsed subtitle, set only after a successful remote load and passed on unchanged to
     * history and the saved list; for a local playlist it stays empty.
     */
    private var subtitle = ""

    /** Loads the page, or a local playlist from the library store. */
    suspend fun load() {
        // A local or imported playlist comes from the library store.
        val own = LibraryStore.playlist(id)
        // Local playlists skip the network entirely and are marked own and saved; a Spotify id
        // takes precedence over a YouTube id for both the by line and the note.
        if (own != null) {
            _state.value = CollectionState(
                title = own.name,
                kind = "Playlist",
                cover = own.coverUrl ?: own.songs.firstOrNull()?.thumbnailUrl,
                by = own.spotifyId?.let { "From Spotify" } ?: own.youtubeId?.let { "From YouTube Music" },
                songs = own.songs.map { it.toSong() },
                own = true, saved = true,
                importedFrom = own.spotifyId?.let { "Imported from Spotify" } ?: own.youtubeId?.let { "Imported from YouTube Music" },
                loading = false,
            )
            return
        }

        // update keeps the fields already shown while the fetch runs.
        _state.update { it.copy(loading = true) }
        try {
            val f = sources.fetch(id)
            // A page with neither a title nor songs counts as a failed load.
            if (f.title.isBlank() && f.songs.isEmpty()) throw IOException("empty page $id")
            subtitle = f.subtitle
            val dot = arrayOf(" • ", " · ")
            // Either separator splits the subtitle, for example "Album • Some Artist • 2021"
            // becomes ["Album", "Some Artist", "2021"], which gives kind Album and year 2021.
            val parts = f.subtitle.split(*dot).map { it.trim() }.filter { it.isNotEmpty() }
            // If no part names a known kind, the kind comes from the id, so a non-album id falls
            // back to Playlist.
            val kind = parts.firstOrNull { it in KINDS } ?: if (kindOf(id) == PlayContext.Kind.ALBUM) "Album" else "Playlist"
            val year = parts.firstOrNull { it.length == 4 && it.all(Char::isDigit) }
            // The artist is the first part that is not the kind, the year, a view count or a song
            // count; in "Playlist · Someone · 1.2M views · 50 songs" it is "Someone".
            val by = parts.firstOrNull { it !in KINDS && it != year && !it.endsWith("views") && !it.contains("songs") }
            // On an album page, tracks missing an album name, id or thumbnail take the album's.
            val album = kindOf(id) == PlayContext.Kind.ALBUM
            var songs = f.songs.map {
                // The elvis operators keep any value a track already has and fill only the missing
                // ones.
                if (album) it.copy(albumName = it.albumName ?: f.title, albumId = it.albumId ?: id, thumbnailUrl = it.thumbnailUrl ?: f.cover)
                else it
            }
            // With songs-only on, an album's video rows are swapped for their song versions.
            if (album && sources.songsOnly()) songs = songs.songVersions(f.videoRows, sources.songVersion)
            // The artist id is taken from the first track that carries one.
            val byId = if (album) songs.firstNotNullOfOrNull { it.artistId } else null
            // A new state object is built, so an error or "More by" shelf from an earlier load
            // does not carry over.
            _state.value = CollectionState(
                title = f.title, kind = kind, cover = f.cover, by = by, byId = byId, year = year,
                songs = songs, loading = false,
            )
            // Once the page is shown, the "More by" shelf is filled from the artist's page;
            // without an artist id there is none.
            if (album) _state.value.byId?.let { `by` -> _state.update { it.copy(moreBy = moreBy(`by`)) } }
        } catch (e: Exception) {
            // Rethrowing cancellation stops a cancelled coroutine from showing up as a load error.
            if (e is CancellationException) throw e
            _state.update { it.copy(loading = false, error = "Couldn't load this page") }
        }
    }

    /** This artist's releases, minus the page you're already on and hidden cards — empty if the lookup fails. */
    private suspend fun moreBy(artistId: String): List<ShelfItem> = try {
        // The hidden set is read once, so every card in the shelf is checked against the same
        // snapshot.
        val hidden = LibraryStore.hidden.value
        // Leaving out the current browseId keeps the album being viewed out of its own "More by"
        // shelf.
        releasesOf(sources.artist(artistId)).filter { it.browseId != id && !hidesCard(it, hidden) }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        emptyList()
    }

    fun retry() {
        // Returns at once; the reload runs on this model's scope, which by default uses the IO
        // dispatcher.
        scope.launch { load() }
    }

    /** Starts playback of the page's songs, shuffled or from [start]. */
    fun play(start: Int, shuffle: Boolean = false) {
        val s = _state.value
        // With no songs, nothing plays and nothing is added to the listening history.
        if (s.songs.isEmpty()) return
        // A local playlist is always given the PLAYLIST kind, whatever its id looks like.
        val ctx = PlayContext(
            s.title, id,
            if (s.own) PlayContext.Kind.PLAYLIST else kindOf(id),
            s.cover, s.by,
        )
        if (shuffle) sources.shuffle(s.songs, ctx) else sources.play(s.songs, start, ctx)
        // Only remote collections are recorded as listened; local playlists are left out.
        if (!s.own) ListenedCollections.played(id, s.title, subtitle, s.cover)
    }

    /** Whether this collection is saved in the library. */
    val saved: Boolean
        get() = LibraryStore.isSaved(id)

    fun setSaved(on: Boolean) {
        val s = _state.value
        // The saved entry uses the title and cover from the latest state and the raw subtitle.
        LibraryStore.setSaved(SavedList(id, s.title, subtitle, s.cover), on)
        Toasts.show(if (on) "Saved to your library" else "Removed from your library")
    }

    /** Renames / deletes / reorders — only for a local playlist. */
    fun rename(name: String) {
        // Rename, move and delete are ignored unless the page holds a local playlist.
        if (!_state.value.own) return
        LibraryStore.renamePlaylist(id, name)
        refresh()
    }

    fun delete() {
        // The state is not refreshed here, so the page keeps showing the deleted playlist.
        if (_state.value.own) LibraryStore.deletePlaylist(id)
    }

    fun move(from: Int, to: Int) {
        if (!_state.value.own) return
        LibraryStore.movePlaylistItem(id, from, to)
        refresh()
    }

    /** Re-reads the open playlist from the store and pushes it into the view state. */
    fun refresh() {
        // If the playlist is no longer in the store, the state is left as it is.
        val p = LibraryStore.playlist(id) ?: return
        _state.update { s ->
            s.copy(
                title = p.name,
                cover = p.coverUrl ?: p.songs.firstOrNull()?.thumbnailUrl,
                by = p.spotifyId?.let { "From Spotify" } ?: if (p.youtubeId != null) "From YouTube Music" else null,
                songs = p.songs.map { it.toSong() },
                importedFrom = p.spotifyId?.let { "Imported from Spotify" } ?: if (p.youtubeId != null) "Imported from YouTube Music" else null,
            )
        }
    }

    private companion object {
        /**
         * Subtitle parts matching these words count as the page kind and are never chosen as the
         * artist.
         */
        val KINDS = setOf("Album", "Single", "EP", "Playlist", "Podcast")
    }
}
