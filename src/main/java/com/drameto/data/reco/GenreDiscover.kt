/*
 * Turns per-genre seed songs into a shelf of up to four Discover mixes and saves it. refresh runs
 * under a mutex. It checks MixSnapshots.due for the genre ids, calls the radio source for each
 * seed, and passes the results to pick. A genre is kept only if pick returns at least eight songs.
 * pick filters the candidates by play history, the hidden list and artist genre, then orders them
 * by whether you know the artist. The saved shelf merges the new mixes with the current ones from
 * mixes, so a genre whose rebuild comes up short keeps its earlier mix.
 */
package com.drameto.data.reco

import com.drameto.data.ExploreFeed
import com.drameto.data.history.DailyMixes
import com.drameto.data.history.MixSnapshots
import com.drameto.data.history.Wrapped
import com.drameto.data.library.HiddenList
import com.drameto.data.model.Song
import com.drameto.i18n.Tr
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Builds the Discover shelf: one [DailyMixes.Mix] per genre ("Discover {0}"), made from
 * the radios of a few seed songs of that genre and weighted toward artists you don't know yet.
 * The shelf is stored through [MixSnapshots] under "discover".
 */
object GenreDiscover {

    /**
     * A genre whose picked list is shorter than this gets no new mix in this refresh.
     */
    private const val MIN_SONGS = 8
    private const val MAX_SONGS = 30
    private const val MAX_GENRES = 4
    private const val SEEDS_PER_GENRE = 3

    /**
     * Holding one lock across the due check, the reads of mixes and the save keeps two refreshes
     * from building and writing the shelf at the same time.
     */
    private val gate = Mutex()

    /** The Discover shelf. Reactive. */
    val mixes: StateFlow<List<DailyMixes.Mix>> get() = MixSnapshots.mixes("discover")

    /**
     * Rebuild the Discover mixes for [seeds] (genre → seed songs): for up to [MAX_GENRES]
     * genres, fetch the radios of up to [SEEDS_PER_GENRE] seeds each, pick the mix per genre
     * and save the shelf. Does nothing when [MixSnapshots.due] says the shelf isn't due.
     *
     * @param played ids you've already played — those are left out.
     * @param hidden songs/artists to keep out ([HiddenList.hides]).
     * @param genreOf main artist → known genre, or null when unknown; an artist known to be
     * of another genre is left out of the genre's mix.
     * @param knownArtists main artists you already know.
     * @param radio a similarity source for a seed song; a failed radio counts as empty.
     */
    suspend fun refresh(
        seeds: Map<String, List<Song>>,
        played: Set<String>,
        hidden: HiddenList,
        genreOf: (artist: String) -> String?,
        knownArtists: Set<String>,
        radio: suspend (Song) -> List<Song>,
    ): Unit = gate.withLock {
        // Genres beyond the first four in the map's iteration order are ignored, and that order is
        // also the shelf order.
        val keys = seeds.keys.take(MAX_GENRES)
        if (!MixSnapshots.due("discover", keys.map { idOf(it) })) return@withLock
        val fresh = keys.mapNotNull { genre ->
            val radios = seeds.getValue(genre).take(SEEDS_PER_GENRE).map { seed ->
                try {
                    radio(seed)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that it stops the refresh instead of being
                    // counted as an empty radio like other failures.
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
            }
            val songs = pick(genre, radios, played, hidden, genreOf, knownArtists)
            if (songs.size < MIN_SONGS) return@mapNotNull null
            // Names are compared ignoring case, and distinct keeps the first spelling seen, in
            // song order.
            val newArtists = songs.map { Wrapped.mainArtist(it.artist) }
                .filter { a -> knownArtists.none { it.equals(a, ignoreCase = true) } }.distinct()
            DailyMixes.Mix(
                id = idOf(genre),
                title = Tr.f("Discover {0}", genre),
                subtitle = if (newArtists.isEmpty()) {
                    Tr.t("New songs from artists you know")
                } else {
                    // Only the first three new artists are named, however many there are.
                    Tr.f("New to you: {0}", newArtists.take(3).joinToString(", "))
                },
                songs = songs,
            )
        }
        // Nothing is saved when no genre produced a mix; otherwise a genre without a new mix
        // keeps its current one, in genre order.
        if (fresh.isEmpty()) return@withLock
        val ids = keys.map { idOf(it) }
        // Example: with keys rock and jazz, if only rock built a mix, jazz keeps its current mix
        // if the shelf has one and is dropped otherwise.
        val all = ids.mapNotNull { id -> fresh.firstOrNull { it.id == id } ?: mixes.value.firstOrNull { it.id == id } }
        MixSnapshots.save("discover", all)
    }

    /**
     * Lowercasing with Locale.ROOT gives "Rock" and "rock" the same id whatever the device locale
     * is.
     */
    private fun idOf(genre: String) = "discover:${genre.lowercase(Locale.ROOT)}"

    /**
     * Build one genre's Discover mix from its radios: interleave the radios, drop played and
     * hidden songs and artists known to be of another genre, allow at most 2 songs per artist,
     * then weave 2 songs from new artists to 1 from known artists; songs whose artist's genre
     * is unknown take the tail. Capped at [MAX_SONGS].
     */
    internal fun pick(
        genre: String,
        radios: List<List<Song>>,
        played: Set<String>,
        hidden: HiddenList,
        genreOf: (artist: String) -> String?,
        knownArtists: Set<String>,
    ): List<Song> {
        // Known artists are lowercased once so that membership checks below ignore case.
        val knownLc = knownArtists.mapTo(HashSet()) { it.lowercase(Locale.ROOT) }
        val perArtist = HashMap<String, Int>()
        val fresh = ArrayList<Song>()
        val filler = ArrayList<Song>()
        val unknown = ArrayList<Song>()
        // distinctBy keeps the first copy of a videoId in woven order, so a song that appears in
        // several radios takes its earliest slot.
        ExploreFeed.weave(radios).distinctBy { it.videoId }.forEach { s ->
            if (s.videoId in played || hidden.hides(s.videoId, s.artist)) return@forEach
            val artist = Wrapped.mainArtist(s.artist)
            if (artist.isBlank()) return@forEach
            // An artist known to be of some other genre stays out of this mix.
            val knownGenre = genreOf(artist)
            if (knownGenre != null && !knownGenre.equals(genre, ignoreCase = true)) return@forEach
            // At most 2 songs per artist.
            if ((perArtist[artist.lowercase(Locale.ROOT)] ?: 0) >= 2) return@forEach
            // The per-artist counter is keyed by the lowercased name, so different spellings share
            // one limit of two songs.
            perArtist[artist.lowercase(Locale.ROOT)] = (perArtist[artist.lowercase(Locale.ROOT)] ?: 0) + 1
            when {
                // An unknown genre sends the song to the tail even if you know the artist.
                knownGenre == null -> unknown.add(s)
                artist.lowercase(Locale.ROOT) in knownLc -> filler.add(s)
                else -> fresh.add(s)
            }
        }
        // Alternate: 2 songs from new artists, then 1 from known artists.
        val mixed = ArrayList<Song>()
        val freshIt = fresh.iterator(); val fillIt = filler.iterator()
        // Example: new f1–f5 and known k1 give f1 f2 k1 f3 f4 f5. Once the new songs run out, the
        // known songs follow one per pass.
        while (freshIt.hasNext() || fillIt.hasNext()) {
            repeat(2) { if (freshIt.hasNext()) mixed.add(freshIt.next()) }
            if (fillIt.hasNext()) mixed.add(fillIt.next())
        }
        // Songs of artists with an unknown genre take the tail.
        return (mixed + unknown).take(MAX_SONGS)
    }
}
