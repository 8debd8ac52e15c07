/*
 * Removes items repeated across shelves and orders personal card ids and shelf titles into one
 * Home sequence. withoutRepeats walks the shelves in order with one shared set of seen keys, so
 * the earliest shelf claims each item. arrange scores personal cards by base, the played score and
 * seeded jitter. It scores shelves by the played score minus a small position penalty, then
 * interleaves the two ranked lists.
 */
package com.drameto.data.reco

import com.drameto.data.model.HomeShelf
import kotlin.random.Random

/**
 * Home composition: removing items repeated across shelves, and ordering personal
 * cards and shelves into one sequence.
 */
object HomeLayout {
    /**
     * arrange adds base to the played score and the jitter.
     */
    data class Personal(val id: String, val base: Double)

    /** Fewest fresh items a trimmed shelf must keep to stay on Home. */
    const val MIN_CARDS = 3

    // Random spread added to each personal card's score.
    private const val JITTER = 0.35

    /**
     * Drops items an earlier shelf already carried. Identity is the browse id without
     * its "VL" prefix, else the video id, else the lowercased title and subtitle.
     * An untouched shelf passes through as is; a trimmed shelf keeps its fresh items
     * if at least [MIN_CARDS] remain, otherwise it becomes null.
     */
    fun withoutRepeats(ordered: List<HomeShelf>): List<HomeShelf?> {
        // Shared by all shelves, and filled even by shelves that end up null.
        val seen = HashSet<String>()
        return ordered.map { shelf ->
            val fresh = shelf.items.filter {
                // add returns false for a key already seen, so the item is dropped, including a
                // repeat inside the same shelf.
                seen.add(it.browseId?.removePrefix("VL") ?: it.videoId ?: (it.title + "|" + it.subtitle).lowercase())
            }
            when {
                // Example: a 5-item shelf with 2 repeats keeps its 3 fresh items; with 3 repeats
                // only 2 remain, so it becomes null.
                fresh.size == shelf.items.size -> shelf
                fresh.size >= MIN_CARDS -> shelf.copy(items = fresh)
                else -> null
            }
        }
    }

    /** Ordered ids for one Home: personal cards interleaved with shelf titles. */
    fun arrange(
        personal: List<Personal>,
        shelves: List<String>,
        played: (String) -> Double,
        seed: Long
    ): List<String> {
        // Seeded, so the same seed and inputs always give the same order.
        val rnd = Random(seed)
        val rankedCards = personal
            .map { it.id to it.base + played(it.id) + rnd.nextDouble() * JITTER }
            .sortedByDescending { it.second }.map { it.first }
        // The 0.01-per-position penalty lets earlier shelves win ties. For example, two unplayed
        // shelves score 0 and −0.01.
        val rankedShelves = shelves.mapIndexed { i, t -> t to played(t) - i * 0.01 }
            .sortedByDescending { it.second }.map { it.first }

        // The first personal card is followed by one shelf, each later one by up to
        // two; shelves left over go at the end.
        val out = ArrayList<String>(rankedCards.size + rankedShelves.size)
        val shelvesLeft = rankedShelves.iterator()
        rankedCards.forEachIndexed { i, id ->
            out.add(id)
            // Example: 3 cards and 6 shelves give c1 s1 c2 s2 s3 c3 s4 s5 s6.
            repeat(if (i == 0) 1 else 2) { if (shelvesLeft.hasNext()) out.add(shelvesLeft.next()) }
        }
        // With no personal cards, the output is just the ranked shelves.
        while (shelvesLeft.hasNext()) out.add(shelvesLeft.next())
        return out
    }
}
