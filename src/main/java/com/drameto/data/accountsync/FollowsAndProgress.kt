/*
 * Builds one Mirror over several sources by giving each source's keys its own prefix, optionally
 * through a Throttle. snapshot reads every source fresh on each call. apply seeds the throttle
 * first, then gives each source only its own keys with the prefix removed. The throttle's dueAt is
 * attached to the mirror.
 */
package com.drameto.data.accountsync

import com.drameto.data.sync.Mirror
import com.drameto.data.sync.MirrorBaseline
import kotlinx.serialization.json.JsonElement

/**
 * One mirror that carries several sources.
 *
 * The snapshot is the union of every source's items, keyed `"<prefix>:<key>"`,
 * and apply routes each prefixed key to the source owning that prefix.
 */
fun prefixedMirror(
    name: String,
    baseline: MirrorBaseline,
    sources: List<SavedSource>,
    throttle: Throttle? = null,
): Mirror {
    fun fresh(): Map<String, JsonElement> =
        sources.flatMap { src -> src.snapshot().map { (k, v) -> "${src.prefix}:$k" to v } }.toMap()

    fun snapshot(): Map<String, JsonElement> {
        // With a throttle, its view of the fresh snapshot is used when it has one.
        return throttle?.view(fresh()) ?: fresh()
    }
    return Mirror(
        name, baseline,
        snapshot = ::snapshot,
        apply = { upserts, deletes ->
            // Seed the throttle from the merged state before any source writes.
            throttle?.seed(upserts, deletes)
            sources.forEach { src ->
                val p = "${src.prefix}:"
                // The colon in p stops prefix "f" from matching keys such as "fo:x" that belong to
                // a source prefixed "fo".
                val ups = upserts.filterKeys { it.startsWith(p) }.mapKeys { it.key.removePrefix(p) }
                val dels = deletes.filter { it.startsWith(p) }.map { it.removePrefix(p) }.toHashSet()
                if (ups.isNotEmpty() || dels.isNotEmpty()) src.apply(ups, dels)
            }
        },
    ).also { m -> throttle?.let { m.dueAt = it::dueAt } }
}
