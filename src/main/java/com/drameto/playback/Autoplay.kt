/*
 * Holds the stateless decisions for auto radio. shouldExtend gates a refill and seeds picks up to
 * three seed tracks. readyRadios collects concurrent radio answers within a grace window, and
 * blend merges them into one ranked list. newTracks drops what is already queued, and fromHistory
 * offers most-played history songs instead. Songs are compared by artistKey, and spreadArtists
 * finally breaks up same-artist runs.
 */
package com.drameto.playback

import com.drameto.data.history.PlayRecord
import com.drameto.data.library.HiddenList
import com.drameto.data.model.Song
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.selects.select

/**
 * The decisions behind auto radio: when to extend the queue, what to seed from and what to add.
 */
internal object Autoplay {

    /** Tracks left in the queue from which the radio refill kicks in. */
    const val TRACKS_BEFORE_END = 3

    /** Rounds before [radioPause] reaches its full length. */
    const val EAGER_ROUNDS = 4

    /** Pause in milliseconds for the given radio [round]: ten seconds more per round, then a minute. */
    fun radioPause(round: Int): Long = when (round) {
        // Round 0 waits nothing, so the first refill is immediate; round 4 and later, and any
        // negative round, fall to the full minute.
        0 -> 0L
        1 -> 10_000L
        2 -> 20_000L
        3 -> 30_000L
        else -> 60_000L
    }

    /** At most this many seeds, the current track included. */
    const val MAX_SEEDS = 3

    /** How many queue tracks before the current one [seeds] looks at. */
    const val SEED_WINDOW = 12

    /** Weight of every radio but the first (the current track's) in [blend]. */
    private const val OTHER_SEED_WEIGHT = 0.6

    /** Added rank-score for each further radio that already proposed the song. */
    private const val AGREE_BONUS = 0.25

    /** Added rank-score for an artist already in the queue; the radios are tilted, not filtered. */
    private const val FAMILIAR_BONUS = 0.15

    /**
     * History songs to offer Autoplay, most-played first and without those [excluded] rejects.
     * Songs by an artist already in [queue] come before the rest; at most [limit] are kept, then
     * spread by artist.
     */
    fun fromHistory(
        records: List<PlayRecord>, queue: List<Song>, limit: Int = 20, excluded: (Song) -> Boolean,
    ): List<Song> {
        // Artist-less songs get a per-video key here, so they never count as near the queue.
        val queueArtists = queue.mapTo(HashSet(), ::artistKey)
        // groupBy keeps first-appearance order and the sort is stable, so songs with equal play
        // counts stay in history order; each group's first record stands for the song.
        val ranked = records.groupBy { it.videoId }.values
            .sortedByDescending { it.size }
            .map { it.first().toSong() }
            .filterNot(excluded)
        // Both halves keep their play-count order; with x queued, [A(x), B(y), C(x)] becomes near
        // [A, C] and rest [B].
        val (near, rest) = ranked.partition { artistKey(it) in queueArtists }
        // The cut happens before spreading, so spreading only reorders the kept songs; a limit of
        // 0 gives an empty list.
        return spreadArtists((near + rest).take(limit))
    }

    /**
     * The radios that answered in time, by request position (empty where none did). All requests
     * are awaited together; once one answers with a usable song, a [graceMs] window opens for the
     * others to join. Requests still pending are cancelled before returning.
     */
    internal suspend fun readyRadios(
        requests: List<Deferred<List<Song>>>,
        usable: (Song) -> Boolean,
        graceMs: Long = 250,
    ): List<List<Song>> {
        val pending = requests.indices.toMutableSet()
        // Slots start empty, so a radio that never answers, or is cut off by the grace window,
        // reads as an empty list at its position.
        val ready = MutableList(requests.size) { emptyList<Song>() }
        var deadline: Long? = null

        // The first pending request to answer, with its position.
        suspend fun next(): Pair<Int, List<Song>> =
            select { pending.forEach { i -> requests[i].onAwait { i to it } } }

        try {
            while (pending.isNotEmpty()) {
                // Whole milliseconds left in the grace window, or null while no usable answer has
                // arrived.
                val left = deadline?.let { (it - System.nanoTime()) / 1_000_000 }
                // Grace runs dry → late radios stay stale, and `finally` cancels them.
                if (left != null && left <= 0) break
                // A timeout yields null and ends the wait; with graceMs 250, answers within 250 ms
                // of the first usable one are still kept.
                val (i, radio) = if (left == null) next() else withTimeoutOrNull(left) { next() } ?: break
                pending.remove(i)
                ready[i] = radio
                // Only the first answer with a usable song starts the clock; answers without one
                // are stored but leave it unset, so with none usable every request is awaited.
                if (deadline == null && radio.any(usable)) deadline = System.nanoTime() + graceMs * 1_000_000
            }
        } finally {
            // cancel returns at once without waiting for the requests to finish.
            requests.forEach { if (!it.isCompleted) it.cancel() } // cancel-in-progress, not cancelAndJoin
        }
        return ready
    }

    /** Whether the queue is close enough to its end to ask for more radio. */
    fun shouldExtend(remaining: Int, queueSize: Int): Boolean =
        queueSize > 0 && remaining <= TRACKS_BEFORE_END

    /** From a fresh radio, the tracks not already queued, each once. */
    fun newTracks(queuedIds: Set<String>, radio: List<Song>): List<Song> =
        radio.filterNot { it.videoId in queuedIds }.distinctBy { it.videoId }

    /**
     * The tracks to seed radios from, all usable: the current (last) track first, then earlier
     * queue tracks within [SEED_WINDOW], newest first and by distinct artists, up to [MAX_SEEDS]
     * in all. Empty when the current track can't be a seed.
     */
    fun seeds(queue: List<Song>, usable: (Song) -> Boolean): List<Song> {
        // An empty queue or an unusable current track yields no seeds at all.
        val current = queue.lastOrNull()?.takeIf(usable) ?: return emptyList()
        val pool = mutableListOf(current)
        val artists = mutableSetOf(artistKey(current))
        // The current track is excluded; only the up to twelve tracks just before it are searched.
        val window = queue.dropLast(1).takeLast(SEED_WINDOW)
        for (song in window.asReversed()) {
            if (pool.size >= MAX_SEEDS) break
            // The artist is added last, so an unusable or already-seeded song never claims its
            // artist's slot.
            if (usable(song) && song.videoId !in pool.map { it.videoId } && artists.add(artistKey(song)))
                pool.add(song)
        }
        return pool
    }

    /**
     * One continuation queue from several radios, the first being the current track's. Each radio
     * scores its songs by rank, every radio but the first at [OTHER_SEED_WEIGHT]; a song proposed
     * again by a further radio gains [AGREE_BONUS] each time, and one by an artist already in
     * [queue] ranks with [FAMILIAR_BONUS] more. A single radio is returned as it is.
     */
    fun blend(radios: List<List<Song>>, queue: List<Song>): List<Song> {
        // Zero radios give an empty list; a single radio is neither deduplicated nor spread.
        if (radios.size <= 1) return radios.firstOrNull().orEmpty()
        val familiar = queue.mapTo(HashSet(), ::artistKey)
        val scores = LinkedHashMap<String, Double>()
        val found = HashMap<String, Int>() // radios that already proposed the id
        val byId = HashMap<String, Song>()
        radios.forEachIndexed { number, radio ->
            val weight = if (number == 0) 1.0 else OTHER_SEED_WEIGHT
            // Ranks are counted on the deduplicated radio, so a repeat inside one radio doesn't
            // push later songs down.
            val unique = radio.distinctBy { it.videoId }
            unique.forEachIndexed { rank, song ->
                byId.putIfAbsent(song.videoId, song)
                // seenBefore counts earlier radios with this id; a song at rank 1 of 4 in the
                // first radio (0.75) and rank 0 of 5 in the second (0.6 + 0.25) scores 1.6.
                val seenBefore = found.merge(song.videoId, 1) { before, one -> before + one }!! - 1
                scores[song.videoId] = (scores[song.videoId] ?: 0.0) +
                    weight * (1.0 - rank.toDouble() / unique.size) + AGREE_BONUS * seenBefore
            }
        }
        // The familiar bonus only affects the sort and is not stored; the stable sort keeps
        // first-proposed order on ties.
        return scores.entries
            .sortedByDescending { it.value + if (artistKey(byId.getValue(it.key)) in familiar) FAMILIAR_BONUS else 0.0 }
            .map { byId.getValue(it.key) }
            .let(::spreadArtists)
    }

    /**
     * Reorders so a song doesn't directly follow one by the same artist: such a song waits and is
     * placed after the next song by a different artist; whatever still waits goes at the end.
     */
    internal fun spreadArtists(ranked: List<Song>): List<Song> {
        val out = ArrayList<Song>(ranked.size)
        val bench = ArrayDeque<Song>()
        for (song in ranked) {
            // For [A1, A2, B1, A3]: A2 waits, B1 then releases it, A3 waits again, giving A1, B1,
            // A2, A3.
            if (out.isEmpty() || artistKey(out.last()) != artistKey(song)) {
                out.add(song)
                // At most one waiting song is released per placed song, the oldest by another
                // artist.
                val relief = bench.firstOrNull { artistKey(it) != artistKey(song) }
                if (relief != null) {
                    bench.remove(relief)
                    out.add(relief)
                }
            } else {
                bench.add(song)
            }
        }
        // Leftovers keep their waiting order and may still sit next to their own artist.
        out.addAll(bench)
        return out
    }

    /** Normalized artist, or a video-unique key for artist-less songs, so unknowns never read as one familiar artist. */
    private fun artistKey(song: Song): String =
        HiddenList.normalize(HiddenList.mainArtist(song.artist))
            .takeIf { it.isNotEmpty() } ?: ("#${song.videoId}")
}
