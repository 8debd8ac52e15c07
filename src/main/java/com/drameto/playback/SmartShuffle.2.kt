/*
 * Builds a smart-shuffle queue: the chosen songs are shuffled and one recommended song is slotted
 * in after every few of them. The recommendations come from recommendationsFor, which asks for
 * songs like a few seeds taken from the list; mix then filters, tags and interleaves them.
 * insertions and toRemove let a caller compare a mixed order with the live queue and find the
 * picks to take out. The object also holds shared state: the queue's Origin, the on switch and the
 * picks the user kept, which startList and clear reset together.
 */
package com.drameto.playback

import com.drameto.data.DebugLog
import com.drameto.data.ExploreFeed
import com.drameto.data.isYouTubeId
import com.drameto.data.library.HiddenList
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.data.reco.Recommendations
import com.drameto.data.settings.AppSettings
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object SmartShuffle {
    private const val TAG = "SmartShuffle"

    /** One pick every this many songs the user actually chose — 20 songs → 5 picks. */
    const val EVERY = 4
    private const val PICKS_PER_SEED = 15
    private const val MAX_SEEDS = 4

    /**
     * The order to start playing: the played list shuffled with [seed] and
     * untagged, with one recommendation interleaved every [every] songs, the
     * picks tagged [Song.smartShuffle].
     */
    fun mix(
        list: List<Song>,
        recommendations: List<Song>,
        hidden: HiddenList,
        seed: Long,
        every: Int = EVERY,
    ): List<Song> {
        // Every song is untagged before shuffling, so no song from the played list is mistaken for
        // a pick later; the same seed always gives the same order.
        val shuffled = list
            .map { it.copy(smartShuffle = false) }
            .shuffled(Random(seed))
        // Picks are checked against the unshuffled list, since only membership matters there.
        return interleave(shuffled, picks(list, recommendations, hidden), every)
    }

    /** The new songs worth adding — none already in [list], no repeats, nothing the user hides. */
    fun picks(
        list: List<Song>,
        recommendations: List<Song>,
        hidden: HiddenList,
    ): List<Song> {
        val already = list.mapTo(HashSet()) { it.videoId }
        // Recommendation order is kept, and distinctBy keeps the first of any repeated id.
        return recommendations
            .filter { it.videoId !in already && !hidden.hides(it) }
            .distinctBy { it.videoId }
            .map { it.copy(smartShuffle = true) }
    }

    /** Inserts one of [picks] after every [every] of [songs]; leftover picks are dropped. */
    fun interleave(songs: List<Song>, picks: List<Song>, every: Int = EVERY): List<Song> {
        require(every > 0)
        val out = ArrayList<Song>(songs.size + picks.size)
        var next = 0
        songs.forEachIndexed { i, song ->
            out.add(song)
            // With 10 songs, every = 4 and 5 picks, a pick goes after the 4th and 8th songs,
            // giving 12 entries; the other 3 picks are not used.
            if ((i + 1) % every == 0 && next < picks.size) out.add(picks[next++])
        }
        return out
    }

    /**
     * The picks of [mixed] as (index-in-[mixed], song) pairs — or null when the
     * non-pick songs of [mixed] are not exactly [upcoming], in order.
     */
    fun insertions(upcoming: List<String>, mixed: List<Song>): List<Pair<Int, Song>>? {
        val out = ArrayList<Pair<Int, Song>>()
        var at = 0
        for (i in mixed.indices) {
            val song = mixed[i]
            // Picks are recorded at their index in mixed and do not move the match position in
            // upcoming.
            if (song.smartShuffle) {
                out.add(i to song)
                continue
            }
            // With upcoming [a, b], mixed [a, b, P] gives [(2, P)], while [a, P] gives null
            // because b is never matched.
            if (at >= upcoming.size || upcoming[at] != song.videoId) return null
            at++
        }
        // Every song of [upcoming] must have been matched.
        if (at != upcoming.size) return null
        return out
    }

    /**
     * Indices of smart-shuffle picks in [upcoming] that are not in [kept] and,
     * when [hidden] is given, that it hides. Descending, so applying them as
     * sequential removals keeps every earlier index valid.
     */
    fun toRemove(
        upcoming: List<Song>,
        kept: Set<String>,
        hidden: HiddenList? = null,
    ): List<Int> =
        upcoming.indices.filter { i ->
            val song = upcoming[i]
            // Without hidden the elvis gives true, so every pick that was not kept is listed; with
            // hidden, only the picks it hides are listed.
            song.smartShuffle &&
                song.videoId !in kept &&
                (hidden?.let { it.hides(song) } ?: true)
        }.reversed()

    /**
     * Where the current queue came from. [token] grows with every started list;
     * [playlistId] is set only for a library playlist; [canMix] tells whether
     * any of its songs has a YouTube id.
     */
    data class Origin(
        val token: Long,
        val songIds: Set<String>,
        val playlistId: String?,
        val canMix: Boolean = true,
    )

    private val _origin = MutableStateFlow<Origin?>(null)
    val origin: StateFlow<Origin?> = _origin.asStateFlow()

    private val _on = MutableStateFlow(false)
    val on: StateFlow<Boolean> = _on.asStateFlow()

    /** Picks the user chose to keep, so they are never removed. */
    private val kept = mutableSetOf<String>()
    /**
     * Returns a copy, so callers cannot change the kept set.
     */
    fun kept(): Set<String> = kept.toSet()

    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val notices: SharedFlow<String> = _notices.asSharedFlow()

    /** Records a freshly started list, turning smart shuffle off and forgetting kept picks. */
    fun startList(songs: List<Song>): Origin {
        // Only a playlist found in the library counts.
        val playlistId = songs.firstOrNull()?.playbackSourceId
            ?.takeIf { LibraryStore.playlist(it) != null }
        // tokens starts at 0, so the first list gets token 1.
        val o = Origin(
            ++tokens,
            songs.mapTo(HashSet()) { it.videoId },
            playlistId,
            songs.any { isYouTubeId(it.videoId) },
        )
        _origin.value = o
        // Every new list starts with smart shuffle off, so picks kept for an earlier list do not
        // carry over.
        _on.value = false
        kept.clear()
        return o
    }

    /** Forgets the origin, turns smart shuffle off and forgets kept picks. */
    fun clear() {
        _origin.value = null
        _on.value = false
        kept.clear()
    }

    fun setOn(on: Boolean) {
        // Stays false while no list has been started.
        _on.value = on && _origin.value != null
    }

    fun keep(videoId: String) {
        kept += videoId
    }

    private var tokens = 0L

    /** Emits [text] on [notices]. */
    internal fun notice(text: String) {
        // tryEmit does not suspend and its result is ignored; with no collector, or with four
        // notices already buffered, the text is dropped.
        _notices.tryEmit(text)
    }

    /**
     * Finds songs like [list], enough for one insert every [EVERY] songs, from
     * at most [MAX_SEEDS] seeds. A seed that fails yields nothing; songs the
     * user disliked are dropped.
     */
    suspend fun recommendationsFor(list: List<Song>, seed: Long): List<Song> = coroutineScope {
        // One more than needed, so a list shorter than EVERY still asks for one pick.
        val need = list.size / EVERY + 1
        // For 20 songs, need is 6 and (6 + 14) / 15 gives 1 seed; for 300 songs the sum gives 6,
        // cut to MAX_SEEDS = 4. Only YouTube ids can seed, and the order is fixed for a given
        // seed.
        val seeds = list
            .filter { isYouTubeId(it.videoId) }
            .distinctBy { it.videoId }
            .shuffled(Random(seed xor 0x5eedL))
            .take((need + PICKS_PER_SEED - 1) / PICKS_PER_SEED)
            .take(MAX_SEEDS)

        val engine = AppSettings.playback.value.recommender
        // Each seed is fetched at the same time; awaitAll keeps the pages in seed order.
        val pages = seeds.map { s ->
            async {
                try {
                    Recommendations.after(s, engine).songs
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the scope still stops, instead of being turned
                    // into an empty page.
                    throw e
                } catch (e: Exception) {
                    DebugLog.w(TAG, "Couldn't find songs like ${s.title}", e)
                    emptyList()
                }
            }
        }.awaitAll()

        // Disliked songs are removed after the pages are woven together.
        ExploreFeed.weave(pages).filterNot { LibraryStore.isDisliked(it.videoId) }
    }
}
