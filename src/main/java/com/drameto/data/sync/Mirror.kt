/*
 * Keeps a caller's key/value store in step with a SyncRecorder, one envelope per key. The caller
 * supplies snapshot to read the whole store and apply to write upserts and deletions. A
 * MirrorBaseline remembers the state both sides last agreed on. capture diffs the store against
 * that baseline, records the differences and then advances the baseline. applyRemote folds
 * incoming envelopes into the baseline first and the store second. Nothing is sent until attach
 * supplies a recorder.
 */
package com.drameto.data.sync

import com.drameto.data.DebugLog
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * A `Mirror` syncs a key/value store as one envelope per key. Each item's id is
 * itemId(name, k); the body carries the key and, unless deleted, its value.
 *
 * capture() diffs the store against `baseline` and records what changed;
 * applyRemote() writes remote changes into the baseline and the store.
 */
class Mirror(
    override val name: String, // the adapter's name, used for item ids
    private val baseline: MirrorBaseline,
    private val snapshot: () -> Map<String, JsonElement>,
    /** Writes remote upserts and deletions into the store. */
    private val apply: (upserts: Map<String, JsonElement>, deleted: Set<String>) -> Unit,
) : SyncAdapter {
    override val kind = MergeKind.LATEST

    /** Supplies a due time; returns null by default. */
    var dueAt: () -> Long? = { null }

    /**
     * Volatile so that a recorder set by attach on one thread is seen by capture on another.
     */
    @Volatile
    private var recorder: SyncRecorder? = null

    /**
     * Passing null detaches; capture then returns 0 without even reading the store.
     */
    override fun attach(recorder: SyncRecorder?) {
        this.recorder = recorder
    }

    /** Deletes every key the store currently holds. */
    fun wipeStore() {
        // apply leaves the baseline untouched, so the next capture records a deletion for every
        // key the baseline still holds.
        val before = snapshot().keys
        if (before.isNotEmpty()) apply(emptyMap(), before)
    }

    /**
     * A union, so keys deleted locally but not yet captured are still included.
     */
    override fun naturalKeys(): Collection<String> = baseline.snapshot().keys + snapshot().keys

    /** Forgets every baseline entry. */
    fun resetBaseline() = baseline.clear()

    /** Adopts the store's current contents as the baseline, so capture sends nothing for them. */
    fun adoptCurrent() {
        synchronized(baseline) {
            val current = snapshot()
            // Keys that exist only in the baseline are dropped, so afterwards the baseline equals
            // the snapshot.
            baseline.update(current, baseline.snapshot().keys - current.keys)
        }
    }

    /** Records whatever differs from the baseline. Returns the number of envelopes written. */
    fun capture(): Int {
        val r = recorder ?: return 0
        val (current, known) = synchronized(baseline) { snapshot() to baseline.snapshot() }
        // Example: baseline {a:1,b:2} and store {a:1,b:3,c:4} upsert b and c. A store of {a:1}
        // would instead delete b.
        val upserts = current.filter { (key, value) -> known[key] != value }
        val removed = known.keys - current.keys
        var recordedChanges = 0
        val recordedUpserts = mutableMapOf<String, JsonElement>()
        val recordedDeletes = mutableListOf<String>()
        for ((key, value) in upserts) {
            val body = buildJsonObject {
                put("k", key)
                put("v", value)
            }
            try {
                r.record(name, r.itemId(name, key), body)
            } catch (_: IllegalArgumentException) {
                // A value too big to record is skipped; warn once per key.
                synchronized(tooBig) {
                    if (tooBig.add(key)) DebugLog.w("Mirror", "$name: an item is too big to sync (${body.toString().length} chars)")
                }
                continue
            }
            recordedUpserts[key] = value
            recordedChanges++
        }
        for (key in removed) {
            val sealed = r.itemId(name, key)
            val body = buildJsonObject { put("k", key) }
            r.record(name, sealed, body, deleted = true)
            recordedDeletes += key
            recordedChanges++
        }
        // Advance the baseline only by what was recorded, and only for keys whose
        // baseline entry has not changed since the snapshot was taken.
        synchronized(baseline) {
            baseline.update(
                recordedUpserts.filterKeys { baseline.get(it) == known[it] },
                recordedDeletes.filter { baseline.get(it) == known[it] },
            )
        }
        // The recorder is signalled once per capture, and only if at least one envelope was
        // written.
        if (recordedChanges > 0) r.changed()
        return recordedChanges
    }

    override fun applyRemote(items: List<Pair<String, Envelope>>) {
        val upserts = mutableMapOf<String, JsonElement>()
        val removed = mutableSetOf<String>()
        // For a repeated key, the later item wins: a delete cancels an earlier upsert, and an
        // upsert cancels an earlier delete.
        for ((_, envelope) in items) {
            // Items whose body is not an object, or has no usable k, are skipped; an upsert
            // without v is skipped too.
            val body = envelope.body as? JsonObject ?: continue
            val key = (body["k"] as? JsonPrimitive)?.contentOrNull ?: continue
            if (envelope.deleted) {
                removed += key
                upserts.remove(key)
            } else {
                val value = body["v"] ?: continue
                upserts[key] = value
                removed -= key
            }
        }
        if (upserts.isEmpty() && removed.isEmpty()) return
        // The baseline is updated before the store. A capture afterwards then finds the two in
        // agreement and does not send the remote values back.
        synchronized(baseline) {
            baseline.update(upserts, removed)
            apply(upserts, removed)
        }
    }

    /**
     * Entries are never removed, so each oversized key is warned about at most once.
     */
    private val tooBig = HashSet<String>()
}
