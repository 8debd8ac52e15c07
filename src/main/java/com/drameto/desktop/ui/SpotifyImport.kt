/*
 * Runs one import from start to finish: it resolves the pasted text, loads the collection, matches
 * every track at the same time, and then writes the matches into a new library playlist. The
 * import coroutine and the UI share one progress flow. It starts as null, gets a running snapshot,
 * is updated once for each track, and ends with a finished snapshot that import also returns. Two
 * overlapping imports would write to the same flow.
 */
package com.drameto.desktop.ui

import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.data.spotify.PlaylistImport
import com.drameto.data.spotify.Spotify
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Imports a Spotify playlist or album into a Klang playlist.
 *
 * Three steps, each replaceable through [Sources]:
 *  1. [Sources.resolve] turns the pasted text into a link;
 *  2. [Sources.load] loads the collection behind that link;
 *  3. each track is matched to a YouTube Music song and the matches become a
 *     new playlist.
 *
 * Matching runs in parallel, at most [PARALLEL] tracks at a time. Tracks that
 * don't match are skipped and listed in [Progress.missed], rather than
 * aborting the whole import.
 */
class SpotifyImport(
    private val sources: Sources = Sources(),
) {

    /** The steps of an import. */
    class Sources(
        val resolve: suspend (String) -> Spotify.Link? = { Spotify.resolve(it) },
        val load: suspend (Spotify.Link) -> Spotify.Collection = { Spotify.load(it) },
        val match: suspend (Spotify.Track) -> Song? = { PlaylistImport.match(it) },
    )

    data class Progress(
        val name: String = "",
        val total: Int = 0,
        val done: Int = 0,
        val missed: List<String> = emptyList(),
        /** The playlist id once the import has finished. */
        val playlistId: String? = null,
        val error: String? = null,
        val finished: Boolean = false,
    )

    /**
     * Null means no import is shown, and dismiss puts it back to null.
     */
    private val _progress = MutableStateFlow<Progress?>(null)
    val progress: StateFlow<Progress?> = _progress.asStateFlow()

    suspend fun import(text: String): Progress {
        val final = try {
            val link = sources.resolve(text.trim())
            // Single tracks are rejected because only collections can become playlists.
            if (link == null || link.kind == Spotify.Kind.TRACK) {
                Progress(error = "That isn't a link to a Spotify playlist or album.", finished = true)
            } else {
                val collection = sources.load(link)
                // This must be set before matching starts, or the null-safe copy in the updates
                // below would drop every increment.
                _progress.value = Progress(name = collection.name, total = collection.tracks.size)

                // Every async job starts at once, but only PARALLEL of them can hold a permit and
                // call match at any time.
                val gate = Semaphore(PARALLEL)
                // The results of awaitAll follow the track order, so the playlist keeps the order
                // of the source after misses are filtered out.
                val songs = coroutineScope {
                    collection.tracks.map { track ->
                        async {
                            val song = gate.withPermit {
                                // A match that throws becomes null, so it counts as missed instead
                                // of failing the whole import.
                                runCatching { sources.match(track) }.getOrNull()
                            }
                            // The update is atomic, so increments from tracks that finish together
                            // are not lost. With 10 tracks and 3 misses, done ends at 10 and
                            // missed holds 3 entries.
                            _progress.update {
                                it?.copy(
                                    done = it.done + 1,
                                    missed = if (song == null) {
                                        it.missed + "${track.artists.firstOrNull().orEmpty()} – ${track.title}"
                                    } else {
                                        it.missed
                                    },
                                )
                            }
                            song
                        }
                    }.awaitAll().filterNotNull()
                }

                when {
                    // An empty collection skips this branch and creates an empty playlist.
                    collection.tracks.isNotEmpty() && songs.isEmpty() ->
                        (_progress.value ?: Progress(name = collection.name, total = collection.tracks.size, done = collection.tracks.size)).copy(
                            error = "None of its songs could be found on YouTube Music.",
                            finished = true,
                        )
                    else -> {
                        val name = collection.name.ifBlank { nextPlaylistName() }
                        // With no songs, firstOrNull passes null. With one song, nothing is
                        // appended afterwards.
                        val id = LibraryStore.createPlaylist(name, songs.firstOrNull())
                        if (songs.size > 1) LibraryStore.addAllToPlaylist(id, songs.drop(1))
                        (_progress.value ?: Progress(name = collection.name, total = collection.tracks.size, done = collection.tracks.size)).copy(playlistId = id, finished = true)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled caller is not reported as a failed import.
            throw e
        } catch (e: Exception) {
            Progress(error = e.message ?: "Couldn't import from Spotify.", finished = true)
        }
        // This also publishes early errors, which never set a running snapshot.
        _progress.value = final
        return final
    }

    fun dismiss() {
        _progress.value = null
    }

    private companion object {
        const val PARALLEL = 4
    }
}
