/*
 * Keeps playlist edits as a replicated log of small operations rather than whole playlists. Edit
 * methods turn a change into PlaylistOp records, report queues them in pending and saves, and
 * refill later hands batches to the recorder, moving each stamped op into entries. applyRemote
 * merges incoming ops into entries, and fold replays the whole log in HLC order, then pending, to
 * rebuild the playlists it passes to the sink. Both collections share the instance lock and are
 * written to the sealed file after every change. Until attach supplies a recorder, edits queue
 * nothing and return 0.
 */
package com.drameto.data.accountsync

import com.drameto.data.library.LocalPlaylist
import com.drameto.data.library.SmartPlaylist
import com.drameto.data.library.SmartRules
import com.drameto.data.library.SongRef
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import com.drameto.data.sync.Envelope
import com.drameto.data.sync.Hlc
import com.drameto.data.sync.MergeKind
import com.drameto.data.sync.SyncAdapter
import com.drameto.data.sync.SyncBacklog
import com.drameto.data.sync.SyncRecorder
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Syncs playlists as an *operation log* instead of blobs: each local playlist mutation becomes
 * a small [PlaylistOp] record, and the canonical set is the fold of everyone's ops.
 *
 * When remote ops arrive, the folded set is handed to
 * [KlangPlaylistSink.applyKlangPlaylistsFromSync]; the same sink supplies the local playlists
 * for [exportExisting].
 *
 * Resolution is deterministic by op order ([Hlc]), so devices holding the same log fold it to
 * the same playlists.
 */
class PlaylistOpLog(
    /** The per-account oplog file, stored sealed. */
    private val file: File,
    private val sink: KlangPlaylistSink,
) : SyncAdapter, SyncBacklog {
    /**
     * Used as the collection name for both itemId and recordAll.
     */
    override val name = "playlists"
    override val kind = MergeKind.APPEND
    /**
     * Extra fields in a remote op are ignored rather than failing the decode, which would make
     * applyRemote skip the op.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Volatile because report, refill and exportExisting read the recorder outside the instance
     * lock.
     */
    @Volatile
    private var recorder: SyncRecorder? = null
    override fun attach(recorder: SyncRecorder?) {
        this.recorder = recorder
    }

    /** Everything synced so far — kept so the fold can be recomputed from the full log. */
    private val entries = LinkedHashMap<String, Logged>()

    /**
     * Ops awaiting a push — the outbox. They sit here (and on disk) until [refill] hands them
     * to [SyncRecorder.recordAll].
     */
    private val pending = ArrayList<PlaylistOp>()

    /**
     * Runs before any other member can be called, so entries and pending already hold what is on
     * disk.
     */
    init {
        load()
    }

    /** Forgets the whole log and deletes its file. */
    @Synchronized
    fun reset() {
        entries.clear()
        pending.clear()
        // No save follows; with the file gone, the next load starts empty.
        file.delete()
    }

    /**
     * Drops the synced log and re-queues the ops whose records are in [stillQueued], in HLC
     * order, ahead of the ops already pending.
     */
    @Synchronized
    fun keepUnsent(stillQueued: Set<String>) {
        // Example: if synced entries a (HLC 5) and b (HLC 3) are both still queued and pending
        // holds x, pending becomes [b, a, x].
        val back = entries.values.filter { it.id in stillQueued }.sortedBy { it.hlc }.map { it.op }
        entries.clear()
        val newer = pending.toList()
        pending.clear()
        pending += back
        pending += newer
        // Persists the emptied log together with the rebuilt outbox.
        save()
    }

    /** Each edit returns the number of ops queued: 0 while no recorder is attached or nothing was queued. */
    fun created(p: LocalPlaylist): Int = report(createOps(p))

    /**
     * Every chunk carries the same before anchor, and each is inserted just ahead of it, so chunk
     * order survives the fold.
     */
    fun added(
        id: String,
        songs: List<SongRef>,
        before: String? = null,
    ): Int = report(addOps(id, songs, before))

    fun removed(
        id: String,
        videoId: String,
    ): Int = report(listOf(PlaylistOp(id, "remove", videoId = videoId)))

    fun moved(
        id: String,
        videoId: String,
        before: String?,
    ): Int = report(listOf(PlaylistOp(id, "move", videoId = videoId, before = before)))

    fun renamed(
        id: String,
        name: String,
    ): Int = report(listOf(PlaylistOp(id, "rename", name = name)))

    fun deleted(id: String): Int = report(listOf(PlaylistOp(id, "delete")))

    fun smart(s: SmartPlaylist): Int = report(listOf(smartOp(s)))

    /**
     * Queues the create op for every local playlist and smart playlist the log has no
     * create/smart op for.
     */
    fun exportExisting(): Int {
        // Without a recorder nothing could be queued, so the sink is not even read.
        if (recorder == null) return 0
        // Counting pending as well as synced ops keeps a second export from queuing the same
        // playlists again; only this read holds the lock, and the sink calls run outside it.
        val known = synchronized(this) { (entries.values.map { it.op } + pending).filter { it.op == "create" || it.op == "smart" }.mapTo(HashSet()) { it.p } }
        val ops =
            sink.klangPlaylists.filter { it.id !in known }.flatMap { createOps(it) } +
                sink.klangSmartPlaylists.filter { it.id !in known }.map { smartOp(it) }
        return report(ops)
    }

    /**
     * The create op carries no songs; they follow as add ops, so 250 songs yield one create and
     * adds of 100, 100 and 50.
     */
    private fun createOps(p: LocalPlaylist): List<PlaylistOp> = listOf(PlaylistOp(p.id, "create", name = p.name, createdAt = p.createdAt)) + addOps(p.id, p.songs, null)

    /** A smart playlist goes out whole (name, rules, createdAt) as one op. */
    private fun smartOp(s: SmartPlaylist) = PlaylistOp(s.id, "smart", name = s.name, rules = s.rules, createdAt = s.createdAt)

    /**
     * A create/bulk-add, chunked into ops of at most [CHUNK] songs. A replayed chunk is
     * harmless: the fold skips songs a playlist already has.
     */
    private fun addOps(
        id: String,
        songs: List<SongRef>,
        before: String?,
    ): List<PlaylistOp> = songs.map { it.copy(setVideoId = null) }.chunked(CHUNK).map { PlaylistOp(id, "add", songs = it, before = before) }

    private fun report(ops: List<PlaylistOp>): Int {
        // With no recorder attached the ops are discarded, not kept for later.
        val r = recorder ?: return 0
        if (ops.isEmpty()) return 0
        synchronized(this) {
            pending += ops
            save()
        }
        // Signalled outside the lock, after the ops are already saved.
        r.changed()
        return ops.size
    }

    /**
     * Pushes up to [RECORD_BATCH] queued ops. Each op is one record — the op as the envelope
     * body, one fresh itemId apiece — and every op the recorder stamps joins the log.
     */
    override fun refill(): Int {
        val r = recorder ?: return 0
        // Copies the batch under the lock, then records without it, so edits can keep queuing
        // during the push.
        val batch = synchronized(this) { pending.take(RECORD_BATCH) }
        if (batch.isEmpty()) return 0
        // Each op gets a fresh random item id, so a resent op becomes a new record; the fold's
        // dedupe absorbs the repeat.
        val itemIds = batch.map { r.itemId(name, UUID.randomUUID().toString()) }
        val hlcs =
            r.recordAll(
                name,
                itemIds.zip(batch.map { json.encodeToJsonElement(PlaylistOp.serializer(), it) }),
            )
        // The returned list runs parallel to batch; a null entry means that op was not stamped.
        synchronized(this) {
            // Record the HLC the recorder actually stamped; unstamped ops are not logged.
            hlcs.forEachIndexed { i, hlc ->
                if (hlc != null) entries[itemIds[i]] = Logged(itemIds[i], hlc, batch[i])
            }
            // Positional, not set-based: only the ops sent may leave the queue. `pending -=
            // sent` would also eat an op queued while this push was in flight.
            repeat(batch.size) { pending.removeAt(0) }
            // Unstamped ops go back to the front of the queue, in their original order.
            pending.addAll(0, batch.filterIndexed { i, _ -> hlcs.getOrNull(i) == null })
            save()
        }
        return hlcs.count { it != null }
    }

    /**
     * Skips deleted envelopes, ids already in the log (including this device's own pushed ops) and
     * bodies that fail to decode.
     */
    override fun applyRemote(items: List<Pair<String, Envelope>>) {
        val folded =
            synchronized(this) {
                var fresh = 0
                for ((id, e) in items) {
                    if (e.deleted || id in entries) continue
                    val op = runCatching { json.decodeFromJsonElement(PlaylistOp.serializer(), e.body) }.getOrNull() ?: continue
                    entries[id] = Logged(id, e.hlc, op)
                    fresh++
                }
                // Returns from applyRemote itself, so the sink is not called.
                if (fresh == 0) return // nothing new → the folded lists are already current
                save()
                // Folds while still holding the lock; fold's own lock is reentrant.
                fold()
            }
        // The sink is called outside the lock.
        sink.applyKlangPlaylistsFromSync(folded.lists.values.toList(), folded.smart.values.toList(), folded.managed)
    }

    /** A fold of the whole log: each playlist at its HLC-ordered end state. */
    data class Folded(
        val lists: Map<String, LocalPlaylist>,
        val smart: Map<String, SmartPlaylist>,
        /** Ids with a create or smart op in the log. */
        val managed: Set<String>,
    )

    /**
     * A playlist is its `create` op plus every `add` since, less removed songs — and a `delete`
     * removes the playlist ENTIRELY, not just emptying it. Once deleted, later ops on that id
     * are ignored until a new `create`/`smart` op brings it back. Pending ops fold after the
     * synced log.
     */
    @Synchronized
    fun fold(): Folded {
        val lists = LinkedHashMap<String, LocalPlaylist>()
        val smart = LinkedHashMap<String, SmartPlaylist>()
        val dead = HashSet<String>()
        val managed = HashSet<String>()
        /**
         * Synced ops come first in HLC order, then pending ops in queue order; pending ops use the
         * current time as their wall clock.
         */
        for (op in entries.values.sortedBy { it.hlc }.map { it.op to it.hlc.wallMs } + pending.map { it to System.currentTimeMillis() }) {
            val (o, wall) = op
            // Example: create A, delete A, add A skips the add; a second create A revives A as a
            // fresh list, since delete removed the old one.
            if (o.op == "create" || o.op == "smart") {
                managed += o.p
                // A create/station AFTER a delete is a new life.
                dead -= o.p
            }
            if (o.p in dead) continue
            when (o.op) {
                "create" -> {
                    // A repeated create leaves the existing name and songs alone.
                    if (o.p !in lists) {
                        lists[o.p] =
                            LocalPlaylist(
                                id = o.p,
                                name = o.name ?: "New playlist",
                                // Dedupe at the fold: a replayed create must not duplicate
                                // its own initial songs.
                                songs = o.songs.orEmpty().distinctBy { it.videoId },
                                createdAt = o.createdAt ?: wall,
                            )
                    }
                }
                "delete" -> {
                    lists.remove(o.p)
                    smart.remove(o.p)
                    dead += o.p
                }
                "remove" -> lists[o.p]?.let { p ->
                    val i = p.songs.indexOfFirst { it.videoId == o.videoId }
                    // Only the first matching song is removed.
                    if (i >= 0) lists[o.p] = p.copy(songs = p.songs.filterIndexed { j, _ -> j != i })
                }
                "rename" -> {
                    lists[o.p]?.let { lists[o.p] = it.copy(name = o.name ?: it.name) }
                    smart[o.p]?.let { smart[o.p] = it.copy(name = o.name ?: it.name) }
                }
                // Append UNLESS the song is already there — a retried add must not duplicate it.
                "add" -> lists[o.p]?.let { p ->
                    val have = p.songs.mapTo(HashSet()) { it.videoId }
                    // HashSet.add returns false for a repeat, so duplicates inside the op are
                    // dropped too: with [a, b], adding [b, c, c] adds only [c].
                    val add = o.songs.orEmpty().filter { have.add(it.videoId) }
                    // A `before` anchor that isn't in the playlist APPENDS.
                    val at = o.before?.let { b -> p.songs.indexOfFirst { it.videoId == b }.takeIf { it >= 0 } } ?: p.songs.size
                    // Example: [a, b, c] with add [x] before b gives at = 1 and [a, x, b, c].
                    lists[o.p] = p.copy(songs = p.songs.subList(0, at) + add + p.songs.subList(at, p.songs.size))
                }
                // Move a song before its anchor (or to the end).
                "move" -> lists[o.p]?.let { p ->
                    val i = p.songs.indexOfFirst { it.videoId == o.videoId }
                    if (i >= 0) {
                        val rest = p.songs.toMutableList()
                        val song = rest.removeAt(i)
                        // The anchor is searched after the song is taken out: moving a before c in
                        // [a, b, c] gives rest [b, c], at = 1, result [b, a, c]. A song anchored
                        // on itself is not found and goes to the end.
                        val at = o.before?.let { b -> rest.indexOfFirst { it.videoId == b }.takeIf { it >= 0 } } ?: rest.size
                        rest.add(at, song)
                        lists[o.p] = p.copy(songs = rest)
                    }
                }
                // A later op replaces the station; fields it lacks keep their previous value.
                // createdAt pins on the FIRST op seen.
                "smart" -> {
                    val prev = smart[o.p]
                    // Example: smart(name "Mix", rules R) then smart(name null, rules S) folds to
                    // "Mix" with S, keeping the first op's createdAt.
                    smart[o.p] = SmartPlaylist(o.p, o.name ?: prev?.name ?: "Smart playlist", o.rules ?: prev?.rules ?: SmartRules(), prev?.createdAt ?: o.createdAt ?: wall)
                }
            }
        }
        return Folded(lists, smart, managed)
    }

    // ---- the outbox, persisted ----

    @Serializable
    internal data class Logged(
        val id: String,
        val hlc: Hlc,
        val op: PlaylistOp,
    )

    /**
     * Defaults let a file lacking either list still decode.
     */
    @Serializable
    private data class Saved(
        val entries: List<Logged> = emptyList(),
        val pending: List<PlaylistOp> = emptyList(),
    )

    /**
     * A missing file or any read or decode error leaves both collections empty.
     */
    private fun load() {
        val saved =
            try {
                if (!file.isFile) return
                json.decodeFromString(Saved.serializer(), readSealedText(file))
            } catch (_: Exception) {
                // An unreadable log starts empty.
                return
            }
        /**
         * Keyed by item id, which is what applyRemote checks for duplicates.
         */
        saved.entries.forEach { entries[it.id] = it }
        pending += saved.pending
    }

    /** Atomic replace, sealed — single writer under the instance lock. */
    private fun save() {
        file.parentFile?.mkdirs()
        // Writing a temp file and moving it over the old one means a failed write never leaves a
        // half-written log; callers hold the instance lock.
        val tmp = File(file.path + ".tmp")
        writeSealedText(tmp, json.encodeToString(Saved.serializer(), Saved(entries.values.toList(), pending.toList())))
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * CHUNK bounds songs per add op; RECORD_BATCH bounds ops per refill call.
     */
    companion object {
        /** Songs per add/create op. */
        const val CHUNK = 100

        /** Ops per [refill] batch. */
        private const val RECORD_BATCH = 200
    }
}
