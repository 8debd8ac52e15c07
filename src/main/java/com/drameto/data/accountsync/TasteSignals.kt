/*
 * Turns locally reported song signals into items in an append-only sync log and passes decoded
 * remote items to the learn callback. attach must run first, since report drops signals while no
 * recorder is set. Both paths share the seen map, so a locally recorded id that comes back
 * remotely is not learned.
 */
package com.drameto.data.accountsync

import com.drameto.data.model.Song
import com.drameto.data.reco.TasteModel
import com.drameto.data.sync.Envelope
import com.drameto.data.sync.MergeKind
import com.drameto.data.sync.SyncAdapter
import com.drameto.data.sync.SyncRecorder
import java.util.UUID
import kotlinx.serialization.json.Json

/** Cross-device taste: every decisive signal is appended to the synced log, and a batch arriving
 * from another device folds into TasteModel. Append-only; dedupe is by item id. */
class TasteSignals(
    private val learn: (List<TasteSignal>) -> Unit = { TasteModel.learnFromSync(it) },
    private val clock: () -> Long = System::currentTimeMillis,
) : SyncAdapter {

    override val name = TasteSync.NAME
    override val kind = MergeKind.APPEND

    // Nothing is backfilled; always reports zero exported items.
    fun exportExisting() = 0

    private val json = Json { ignoreUnknownKeys = true }
    @Volatile private var recorder: SyncRecorder? = null

    // Insertion-ordered dedupe set, capped at SEEN entries by evicting the oldest.
    private val seen = object : LinkedHashMap<String, Unit>() {
        // With 2,000 ids held, inserting the 2,001st makes size 2,001, so the oldest is evicted
        // and could be learned again if it reappears.
        override fun removeEldestEntry(eldest: Map.Entry<String, Unit>?) = size > SEEN
    }

    override fun attach(recorder: SyncRecorder?) { this.recorder = recorder }

    /** Local decisive signal → one synced item. */
    fun report(song: Song, through: Boolean, rank: Double) {
        val r = recorder ?: return
        val body = json.encodeToJsonElement(TasteSignal.serializer(), TasteSignal(song, through, rank, clock()))
        val id = r.itemId(name, UUID.randomUUID().toString())
        // A rejected record is dropped without marking it seen or calling changed.
        try { r.record(name, id, body) } catch (e: IllegalArgumentException) { return }
        synchronized(seen) { seen[id] = Unit }
        r.changed()
    }

    override fun applyRemote(items: List<Pair<String, Envelope>>) {
        // An id is marked seen before decoding, so an undecodable body is never retried.
        val fresh = synchronized(seen) {
            items.mapNotNull { (id, env) ->
                if (env.deleted || id in seen) return@mapNotNull null
                seen[id] = Unit
                runCatching { json.decodeFromJsonElement(TasteSignal.serializer(), env.body) }.getOrNull()
            }
        }
        // learn runs outside the lock.
        if (fresh.isNotEmpty()) learn(fresh)
    }

    private companion object { const val SEEN = 2_000 }
}
