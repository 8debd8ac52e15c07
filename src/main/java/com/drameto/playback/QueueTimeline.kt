/*
 * Computes queue reorderings from a list of row tiers and a current row index, and keeps no state
 * of its own. jump and userInsertIndex decide a new order or an insertion point. edits turns a
 * desired order into removals and moves that can be applied one after another to a list-based
 * queue. Every result is a row index, so it only holds against the same tiers list it was computed
 * from.
 */
package com.drameto.playback

import com.drameto.data.model.QueueTier

/**
 * Pure index math behind the queue's tiered ordering (USER, CONTEXT, AUTOPLAY).
 */
object QueueTimeline {

    /**
     * What a jump does to the order, where the cursor lands, and whether the target gets promoted.
     *
     * `order` lists the existing row indices in their new order; rows left out are dropped.
     */
    class Jump(val order: List<Int>, val target: Int, val promote: Boolean)

    /**
     * What jumping forward from [current] to row [target] does to the order. Returns null when either
     * index is out of range, the target isn't ahead of the current row, or a CONTEXT target passes
     * over no USER rows.
     *
     * Rows 0..current always stay in place at the front of the new order.
     */
    fun jump(tiers: List<QueueTier>, current: Int, target: Int): Jump? {
        if (current !in tiers.indices || target !in tiers.indices || target <= current) return null
        /**
         * history includes the current row, so history.size equals current + 1; that is where the
         * target lands in the AUTOPLAY and USER cases.
         */
        val history = (0..current).toList()
        val passed = (current + 1 until target) // rows jumped over
        val tail = (target + 1 until tiers.size) // rows below the target
        /**
         * Example for AUTOPLAY: with tiers [USER, CONTEXT, USER, AUTOPLAY, AUTOPLAY], current 0
         * and target 3, the order is [0, 3, 2, 4] and the target lands at 1; row 1 is dropped, and
         * row 2, a passed USER row, is kept.
         */
        return when (tiers[target]) {
            // The target plays next, then every upcoming USER row, then the AUTOPLAY rows below the
            // target; upcoming CONTEXT rows and passed AUTOPLAY rows are dropped.
            QueueTier.AUTOPLAY -> Jump(
                order = history + target + (current + 1 until tiers.size)
                    .filter { tiers[it] == QueueTier.USER } + tail.filter { tiers[it] == QueueTier.AUTOPLAY },
                target = history.size,
                promote = true,
            )
            // The target plays next, then the USER rows below it, then all upcoming CONTEXT and
            // AUTOPLAY rows; passed USER rows are dropped.
            QueueTier.USER -> {
                // upcoming covers both passed rows and tail rows, so skipped CONTEXT and AUTOPLAY
                // rows stay after the target. Passed USER rows are picked only from tail, so they
                // disappear.
                val upcoming = current + 1 until tiers.size
                Jump(
                    order = history + target + tail.filter { tiers[it] == QueueTier.USER } +
                        upcoming.filter { tiers[it] == QueueTier.CONTEXT } +
                        upcoming.filter { tiers[it] == QueueTier.AUTOPLAY },
                    target = history.size,
                    promote = false,
                )
            }
            // Passed non-USER rows move ahead of the target; passed USER rows follow it, then the rows
            // below the target grouped by tier.
            QueueTier.CONTEXT -> {
                // Example: with tiers [CONTEXT, USER, CONTEXT, CONTEXT], current 0 and target 3,
                // this gives passedUser [1], passedContext [2], order [0, 2, 3, 1] and target 2.
                val passedUser = passed.filter { tiers[it] == QueueTier.USER }
                if (passedUser.isEmpty()) return null
                // Every tier other than USER counts here, so passed AUTOPLAY rows also move ahead
                // of the target.
                val passedContext = passed.filter { tiers[it] != QueueTier.USER }
                Jump(
                    order = history + passedContext + target + passedUser +
                        tail.filter { tiers[it] == QueueTier.USER } +
                        tail.filter { tiers[it] == QueueTier.CONTEXT } +
                        tail.filter { tiers[it] == QueueTier.AUTOPLAY },
                    target = history.size + passedContext.size,
                    promote = false,
                )
            }
        }
    }

    /**
     * Indices of the USER rows before [current], when the current row is CONTEXT; empty otherwise.
     */
    fun playedUser(tiers: List<QueueTier>, current: Int): List<Int> {
        // A negative or out-of-range current returns an empty list instead of throwing.
        if (current !in tiers.indices || tiers[current] != QueueTier.CONTEXT) return emptyList()
        return (0 until current)
            .filter { tiers[it] == QueueTier.USER }
    }

    /**
     * Where a user-added entry goes: right after the current row when [next] is set, otherwise after
     * the contiguous USER block that follows the current row.
     *
     * @return the index to insert at (valid range is 0..tiers.size).
     */
    fun userInsertIndex(tiers: List<QueueTier>, current: Int, next: Boolean): Int {
        if (tiers.isEmpty()) return 0
        // A current of -1 clamps start to 0, so entries go to the front; a current past the end
        // clamps start to tiers.size.
        val start = (current + 1).coerceIn(0, tiers.size)
        if (next) return start
        // Example: with tiers [CONTEXT, USER, USER, CONTEXT], current 0 and next false, the scan
        // starts at 1 and returns 3, just after both USER rows; if the scan finds only USER rows,
        // it falls through to tiers.size.
        for (i in start until tiers.size) {
            if (tiers[i] != QueueTier.USER) return i
        }
        return tiers.size
    }

    /**
     * Indices of the USER rows after [current].
     */
    fun upcomingUser(tiers: List<QueueTier>, current: Int): List<Int> =
        (maxOf(current + 1, 0) until tiers.size).filter { tiers[it] == QueueTier.USER }

    /**
     * Turns [order], the desired order of indices out of 0 until [size], into edits: removals of the
     * indices missing from [order] (descending), then (from, to) moves, each applied as
     * remove-then-insert on the list left after the previous ones.
     */
    fun edits(size: Int, order: List<Int>): Pair<List<Int>, List<Pair<Int, Int>>> {
        val kept = order.toHashSet()
        // Removals run from the highest index down, so removing one row never shifts the index of
        // a later removal.
        val removals = (size - 1 downTo 0).filter { it !in kept }
        // now models the list after the removals: the kept indices in their original relative
        // order.
        val now = (0 until size).filter { it in kept }.toMutableList()
        val moves = mutableListOf<Pair<Int, Int>>()
        // Each pass fixes one position. Example: size 4 and order [2, 0, 1] give removals [3] and
        // now [0, 1, 2]; entry 2 makes the move (2, 0), leaving [2, 0, 1], and the other entries
        // are already in place.
        for ((target, entry) in order.withIndex()) {
            val from = now.indexOf(entry)
            if (from != target) {
                moves += from to target
                // Applying each move to now makes every later from index refer to the list as it
                // stands after the earlier moves.
                now.add(target, now.removeAt(from))
            }
        }
        return removals to moves
    }
}
