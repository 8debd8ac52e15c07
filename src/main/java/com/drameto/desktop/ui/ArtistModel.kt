/*
 * Builds the state of an artist screen from a fetched page and turns its songs into play queues.
 * load publishes the page into a StateFlow, starts a background fetch of the artist's full
 * catalogue, and then fetches an optional signature. The catalogue fetch is shared: a follow-up
 * job uses it to extend the popular list, and play waits briefly for it before building a queue.
 * Following goes through NewReleases and needs a core context. Every outside call comes through
 * Sources, so each can be replaced.
 */
package com.drameto.desktop.ui

import com.drameto.data.MusicRepository
import com.drameto.data.remotePlaylist
import com.drameto.data.covers.ArtistSignature
import com.drameto.data.covers.ArtistSignatures
import com.drameto.data.history.ListenedCollections
import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.ArtistPage
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import com.drameto.data.releases.NewReleases
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.Player
import com.drameto.desktop.account.DesktopCore
import com.drameto.desktop.play.PlayContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Loads an artist page and plays its songs, with every data source injectable.
 */
class ArtistModel(
    private val browseId: String,
    private val sources: Sources = Sources(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * The defaults call the shared parser, player and settings objects directly, and AppSettings
     * is read on every call rather than once.
     */
    class Sources(
        val fetch: suspend (String) -> ArtistPage = {
            InnertubeParser.parseArtistPage(Innertube.browse(it))
        },
        val play: (List<Song>, Int, PlayContext) -> Unit = Player::playAll,
        val shuffle: (List<Song>, PlayContext) -> Unit = Player::shuffleAll,
        val signature: suspend (String) -> ArtistSignature? = {
            ArtistSignatures.signatureFor(it, System.getProperty("klang.signatures.api") ?: AppSettings.ui.value.signatureApi)
        },
        val signaturesOn: () -> Boolean = { AppSettings.ui.value.artistSignatures },
        val allSongs: suspend (String) -> List<Song> = {
            MusicRepository.remotePlaylist(it).songs
        },
    )

    /**
     * load replaces this value wholesale, and the other steps change it only through update.
     */
    private val _state = MutableStateFlow(ArtistState())
    val state: StateFlow<ArtistState> = _state.asStateFlow()

    // The artist's full song list, fetched in the background.
    private var everySong: Deferred<List<Song>>? = null

    /** Loads the page, then the artist's whole catalogue in the background so Play can cover it. */
    suspend fun load() {
        // Only the flag is set here, so earlier content stays on screen during a retry. The full
        // replacement below clears any earlier error, signature and every list.
        _state.update { it.copy(loading = true) }
        try {
            val page = sources.fetch(browseId)
            // This snapshot is also used by the background job below, so hiding a song after the
            // page loads does not filter the songs added later.
            val hidden = LibraryStore.hidden.value
            // A blank description counts as none.
            val bio = page.description?.takeIf { it.isNotBlank() }
            // The albums shelf's "more" button opens the full discography (artistItems).
            val albumsMore = page.sections.firstOrNull { it.title.lowercase().contains("album") && it.moreBrowseId != null }

            _state.value = ArtistState(
                name = page.name ?: "",
                picture = page.thumbnailUrl,
                sub = (page.monthlyListenerCount ?: page.subscriberCountText)
                    ?.let(InnertubeParser::millionsCapital),
                popular = page.songs.filterNot { hidden.hides(it) || LibraryStore.isDisliked(it.videoId) },
                albums = releasesOf(page),
                fansAlsoLike = loadCards(page.sections) { it.contains("like") }
                    .filterNot { hidden.hidesArtist(it.title, it.browseId) },
                albumsOnly = loadCards(page.sections) { it.contains("album") },
                singles = loadCards(page.sections) { it.contains("single") || it == "eps" },
                appearsOn = loadCards(page.sections) { it.contains("appears on") },
                albumsBrowseId = albumsMore?.moreBrowseId,
                albumsParams = albumsMore?.moreParams,
                // Shelves already shown above, or empty ones, are left out.
                more = page.sections.filterNot {
                    // These tests must stay in step with the loadCards matchers, or a shelf either
                    // shows twice or vanishes. Titles containing "songs" are dropped outright. A
                    // shelf titled "Albums and singles" feeds both albums and singles.
                    it.title.lowercase().let { t ->
                        t.contains("album") || t.contains("single") || t == "eps" ||
                            t.contains("like") || t.contains("songs") || t.contains("appears on")
                    } ||
                    it.items.isEmpty()
                },
                bio = bio,
                loading = false,
            )

            // The full song list is fetched alongside; the page does not wait for it.
            val all = page.moreSongsBrowseId
            // The value is null when the page has no moreSongsBrowseId. Failures become an empty
            // list, so awaiting this throws only on cancellation. It runs in the model's scope and
            // outlives the load call.
            everySong = all?.let { id ->
                scope.async {
                    try {
                        sources.allSongs(id)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        emptyList()
                    }
                }
            }

            // Once it lands, extend Popular with the songs not already shown, so those keep their place.
            val pending = everySong
            if (pending != null) scope.launch {
                val songs = runCatching { pending.await() }.getOrDefault(emptyList())
                // The seen set comes from the state at the time the fetch finishes, not when it
                // started.
                val seen = _state.value.popular.mapTo(hashSetOf()) { it.videoId }
                val more = songs.filter {
                    // seen.add returns false for repeats, both of popular songs and within the
                    // fetched list. With popular a, b and fetched b, c, c, the result is more = c.
                    seen.add(it.videoId) && !hidden.hides(it) && !LibraryStore.isDisliked(it.videoId)
                }
                // popular itself is left unchanged, and only every gets the extra songs.
                _state.update { it.copy(every = it.popular + more) }
            }

            // The signature comes last, only when enabled, and is looked up by the artist's name.
            if (!sources.signaturesOn()) return
            val name = page.name.orEmpty()
            if (name.isBlank()) return
            // A failed signature lookup leaves the signature null and does not mark the page as
            // failed.
            val sig = try {
                sources.signature(name)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            _state.update { it.copy(signature = sig) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The last good content is kept, and only the error and loading flags change.
            _state.update { it.copy(loading = false, error = "Couldn't load this page") }
        }
    }

    /**
     * The load is launched in the model's scope, and the call returns before it finishes.
     */
    fun retry() { scope.launch { load() } }

    /** Plays the artist's songs from `start`, queueing the whole catalogue around it. */
    fun play(start: Int, shuffle: Boolean = false) {
        val s = _state.value
        // With no popular songs nothing plays, even if a catalogue is pending.
        if (s.popular.isEmpty()) return

        val pending = everySong
        if (pending != null && !pending.isCompleted) {
            scope.launch {
                // On a timeout the list is empty, so the queue holds only the popular songs. The
                // state s is read before waiting.
                val all = withTimeoutOrNull(ALL_SONGS_WAIT_MS) { pending.await() }.orEmpty()
                start(s, all, start, shuffle)
            }
        } else {
            // runCatching turns a failed or cancelled fetch into an empty list.
            start(s, pending?.let { runCatching { it.getCompleted() }.getOrNull() }.orEmpty(), start, shuffle)
        }
    }

    private fun start(s: ArtistState, all: List<Song>, start: Int, shuffle: Boolean) {
        val hidden = LibraryStore.hidden.value
        val seen = s.popular.mapTo(hashSetOf()) { it.videoId }
        // Hidden and disliked songs stay out of the queue as well as off the page.
        val songs = s.popular + all.filter { seen.add(it.videoId) && !hidden.hides(it) && !LibraryStore.isDisliked(it.videoId) }
        val context = PlayContext(s.name, browseId, PlayContext.Kind.ARTIST)

        // A shuffle ignores start.
        if (shuffle) sources.shuffle(songs, context) else sources.play(songs, start, context)
        // Record the artist as a played collection.
        ListenedCollections.played(browseId, s.name, "Artist", s.picture)
    }

    var followed: Boolean
        get() = NewReleases.isFollowed(browseId)
        set(value) {
            // Without a core context, neither direction does anything and no toast is shown.
            val context = DesktopCore.context ?: return
            val s = _state.value
            if (value) {
                NewReleases.follow(context, browseId, s.name, s.picture)
                Toasts.show("Following ${s.name}. New releases show on Home.")
            } else {
                NewReleases.unfollow(context, browseId)
                Toasts.show("Unfollowed ${s.name}")
            }
        }

    /** Collects the items of every shelf in a category, de-duplicated by browse id or title. */
    private fun loadCards(sections: List<HomeShelf>, match: (String) -> Boolean): List<ShelfItem> =
        sections.filter { match(it.title.lowercase()) }.flatMap { it.items }
            .distinctBy { it.browseId ?: it.title }

    private companion object {
        /**
         * This is the longest time in milliseconds that play waits for the catalogue, four
         * seconds.
         */
        const val ALL_SONGS_WAIT_MS = 4_000L
    }
}
