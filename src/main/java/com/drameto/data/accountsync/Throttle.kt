/*
 * Rate-limits how often each key's shipped value may change. A caller passes the full current map
 * to view and gets back the values to ship. The taken map holds each key's last shipped value and
 * the time it was taken. Both view and seed update that map, and view also recomputes due from
 * scratch on every call. All three public methods lock the instance, so taken and due always
 * change together.
 */
package com.drameto.data.accountsync

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Limits how often the value pushed for each key may change.
 *
 *  - A value that differs from the last one taken for its key, within [everyMs] of it, is held back
 *    and the earlier value is shipped instead. [dueAt] reports when the earliest held-back change
 *    may go out.
 *  - The last taken value does not advance while a change is held back, so a key that keeps
 *    changing still goes out once the interval has passed.
 *  - A change to the "finished" flag is never held back.
 *  - Keys for which [exempt] is true always ship their current value.
 *  - Values recorded through [seed] count as already taken.
 */
internal class Throttle(
    private val clock: () -> Long,
    private val everyMs: Long,
    private val exempt: (String) -> Boolean = { false },
) {
    // Key to (last taken value, clock time it was taken); only the else branch of view and seed
    // set the time.
    private val taken = HashMap<String, Pair<JsonElement?, Long>>()

    // Minimum of seen.second + everyMs over the keys held back in the latest view call.
    private var due: Long? = null

    /** The instant the earliest held-back change may go out, or null if nothing is held back. */
    @Synchronized
    fun dueAt(): Long? = due

    // True only when v is a JsonObject whose "finished" member prints as the bare literal true; a
    // JSON string "true" prints with quotes and does not count.
    private fun played(v: JsonElement?): Boolean = (v as? JsonObject)?.get("finished")?.toString() == "true"

    /** The values to actually ship. Keys missing from [current] are forgotten. */
    @Synchronized
    fun view(current: Map<String, JsonElement?>): Map<String, JsonElement?> {
        val now = clock()
        // A key absent from one call loses its history, so if it comes back later its value ships
        // at once.
        taken.keys.retainAll(current.keys)
        due = null

        val out = LinkedHashMap<String, JsonElement?>(current.size)
        for ((k, v) in current) {
            val seen = taken[k]
            when {
                // Example with everyMs 1000: A taken at 5000, then B seen at 5400 gives 400 < 1000
                // and the same finished flag, so A ships and due becomes 6000. At 6000 the gap is
                // not below 1000, so B ships. An unchanged value also lands here and keeps its old
                // timestamp.
                !exempt(k) &&
                    seen != null &&
                    (seen.first == v ||
                        (now - seen.second < everyMs && played(v) == played(seen.first))) -> {
                    // Hold back a value that has already been seen and has not waited long enough.
                    // `seen` does not advance, so the interval cannot starve a key that keeps changing.
                    if (seen.first != v) due = minOf(due ?: Long.MAX_VALUE, seen.second + everyMs)
                    out[k] = seen.first
                }
                else -> {
                    taken[k] = v to now
                    out[k] = v
                }
            }
        }
        return out
    }

    /** Records values that came in from the remote as taken now, and forgets deleted keys. */
    @Synchronized
    fun seed(upserts: Map<String, JsonElement?>, deletes: Set<String>) {
        val now = clock()
        // Restarting the timestamp means a local change right after a remote update is held back
        // for everyMs.
        for ((k, v) in upserts) taken[k] = v to now
        for (k in deletes) taken.remove(k)
    }
}
