/*
 * Ranks songs and opened albums or artists for a home shelf by summing time-decayed play weights,
 * then merges that ranking with account entries and user pins. fromHistory turns raw play records
 * and collection plays into scored tallies and sorts them. personalized and withPins join lists in
 * priority order and deduplicate through keyOf, so the earlier list wins any clash. The pin
 * helpers return new lists and leave their inputs unchanged.
 */
package com.drameto.data.history

import com.drameto.data.model.ShelfItem
import kotlin.math.exp
import kotlin.math.ln

/**
 * The "Speed dial" home shelf.
 *
 * **From local history** ([fromHistory]): each play adds an **exponential-decay**
 * weight that halves every [HALF_LIFE_DAYS] days. Plays shorter than [SKIPPED_MS]
 * (but measured) are treated as skips and ignored. Opened collections (albums/artists)
 * are ranked as entries of their own.
 *
 * **Combined** ([personalized]): local entries first, then account entries, with
 * duplicates dropped.
 *
 * Pinned items ([isPinned], [togglePin], [withPins]) go first and win deduplication.
 * Items are keyed by `videoId`, then `browseId`, then title, so each shows once.
 */
object SpeedDial {
    const val TITLE = "Speed dial"

    /** Position of the Speed-dial shelf on the home page. */
    const val ON_HOME = 27

    /**
     * With 21 days, a play 21 days old adds 0.5 to a score, and one 42 days old adds 0.25.
     */
    private const val HALF_LIFE_DAYS = 21.0

    /** A measured play shorter than this doesn't count as a listen. */
    private const val SKIPPED_MS = 10_000L
    private const val DAY_MS = 86_400_000L

    /** A single collection play is weighted this much heavier than one song play. */
    private const val COLLECTION_WEIGHT = 3.0

    /**
     * Rebuild the speed dial from local song [records] plus opened [collections]
     * (albums/artists). A collection is itself one ranked entry. Ties in score are
     * broken by the most recent play.
     */
    fun fromHistory(
        records: List<PlayRecord>,
        now: Long = System.currentTimeMillis(),
        limit: Int = 60,
        collections: List<CollectionPlay> = emptyList(),
    ): List<ShelfItem> {
        // Holds one entry's display item, its running decayed score and the time of its most
        // recent play.
        class Tally(val item: ShelfItem, var score: Double, var last: Long)

        /** Age of [at] relative to [now] → exp weight that halves every HALF_LIFE_DAYS. */
        fun weight(at: Long): Double {
            /**
             * Ages from timestamps later than now are clamped to zero, so a single play never
             * weighs more than 1.
             */
            val days = maxOf(now - at, 0L).toDouble() / DAY_MS
            /**
             * This equals 0.5 raised to days/21; for example, a play 7 days old weighs
             * exp(-7·0.693/21) ≈ 0.79.
             */
            return exp(-days * ln(2.0) / HALF_LIFE_DAYS)
        }

        val tallies = LinkedHashMap<String, Tally>()
        for (r in records) {
            // Short measured plays are skips; unmeasured (0) is kept so a
            // play that never reported progress isn't lost.
            if (r.listenedMs in 1 until SKIPPED_MS) continue
            // The first record for a videoId sets the item's title, artist and thumbnail; later
            // records only add score.
            val t = tallies.getOrPut(r.videoId) {
                Tally(
                    ShelfItem(
                        title = r.title, subtitle = r.artist,
                        thumbnailUrl = r.thumbnailUrl, videoId = r.videoId,
                        explicit = r.explicit == true,
                    ),
                    0.0, r.playedAt,
                )
            }
            t.score += weight(r.playedAt)          // decay by THIS play's age
            // The tally starts with the first record's time, so this raises it when a later record
            // is newer.
            if (r.playedAt > t.last) t.last = r.playedAt
        }
        for (c in collections) {
            // Skipping empty lists also keeps max() below from throwing.
            if (c.playedAt.isEmpty()) continue
            // Plain assignment replaces any earlier tally with the same key, so a repeated
            // browseId keeps only its last CollectionPlay. For example, plays weighing 1.0 and 0.5
            // score (1.0 + 0.5) × 3 = 4.5.
            tallies[c.browseId] = Tally(
                ShelfItem(
                    title = c.title, subtitle = c.subtitle,
                    thumbnailUrl = c.thumbnailUrl, browseId = c.browseId,
                ),
                score = c.playedAt.sumOf { weight(it) } * COLLECTION_WEIGHT,
                last = c.playedAt.max(),
            )
        }
        // Highest score comes first. Equal scores put the more recent last play first, and take
        // then keeps the top limit entries.
        return tallies.values
            .sortedWith(compareByDescending<Tally> { it.score }.thenByDescending { it.last })
            .take(limit)
            .map { it.item }
    }

    /**
     * Combine [local] entries and [account] entries, local first. Exact duplicates are
     * dropped by id and the result is capped at [limit].
     */
    fun personalized(
        local: List<ShelfItem>,
        account: List<ShelfItem>,
        limit: Int = 60,
    ): List<ShelfItem> = (local + account).distinctBy { keyOf(it) }.take(limit)

    /** Stable identity shared by [fromHistory] and [personalized] for deduplication. */
    fun keyOf(item: ShelfItem): String = item.videoId ?: item.browseId ?: item.title

    /** Pin management: pins are matched by [keyOf]. */
    fun isPinned(pins: List<ShelfItem>, item: ShelfItem): Boolean =
        pins.any { keyOf(it) == keyOf(item) }
    /**
     * Unpinning removes every pin with a matching key, while pinning appends the item at the end.
     */
    fun togglePin(pins: List<ShelfItem>, item: ShelfItem): List<ShelfItem> =
        if (isPinned(pins, item)) pins.filterNot { keyOf(it) == keyOf(item) } else pins + item
    /**
     * Pins come first, so distinctBy keeps the pinned copy and drops its duplicate from rest.
     */
    fun withPins(pins: List<ShelfItem>, rest: List<ShelfItem>, limit: Int = 60): List<ShelfItem> =
        (pins + rest).distinctBy { keyOf(it) }.take(limit)

    /** True when a shelf title equals [TITLE], ignoring case and surrounding whitespace. */
    fun isSpeedDial(title: String): Boolean = title.trim().equals(TITLE, ignoreCase = true)
}
