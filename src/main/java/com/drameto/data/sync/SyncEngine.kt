/*
 * Keeps a local outbox of sealed records and reconciles it with the server in both directions.
 * Local edits enter through record and recordAll, which seal each body under a fresh hybrid
 * logical clock tick and write the outbox entry and item metadata in one state edit; changed then
 * schedules a debounced sync. A sync runs under a mutex: runRounds fetches the keyring, once
 * migrates ids and reseals to the current key generation, pushes in batches, pulls pages and
 * pushes again, while settle and applyPulled fold the server's answers into state and hand winning
 * remote envelopes to their collections. When either direction meets a newer key generation,
 * Behind makes runRounds catch the account up and retry a bounded number of times, and close
 * cancels scheduled jobs and the owned scope.
 */
package com.drameto.data.sync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The sync engine. It **records** local changes into the [SyncState] outbox and
 * **reconciles** them with the server in both directions: push what is pending,
 * pull what is new, and push again whatever the pull left pending.
 *
 * ### Conflicts are answers, not errors
 *
 * The server answers a version mismatch with the competing record, which is
 * merged by hybrid logical clock for latest-wins collections. A competing record
 * that cannot be opened bumps the skipped count, as it does on pull.
 */
class SyncEngine(
    private val api: KlangApi,
    private val account: KlangAccount,
    private val state: SyncState,
    collections: List<SyncCollection>,
    private val clock: HlcClock,
    scope: CoroutineScope? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val delay: suspend (Long) -> Unit = { ms -> kotlinx.coroutines.delay(ms) },
    private val pushAllowed: () -> Boolean = { true },
    /** Called after a [syncNow] that pushed at least one record. */
    private val onPushed: () -> Unit = {},
    /** Called after each pull, before the second push. */
    private val afterPull: () -> Unit = {},
    /** Called after every [syncNow] that returns a result. */
    private val onSynced: () -> Unit = {},
) : SyncRecorder {

    // associateBy keeps only the last collection per name, which is how init detects duplicate
    // names.
    private val byName: Map<String, SyncCollection> = collections.associateBy { it.name }
    private val running = Mutex()
    // Null until the first sync either returns or fails with an unexpected exception.
    private val _lastResult = MutableStateFlow<SyncResult?>(null)

    // close cancels only a scope built here; a scope passed in by the caller is left running.
    private val ownsScope = scope == null
    // The SupervisorJob keeps one failing scheduled sync from cancelling the scope and every later
    // sync.
    private val scope: CoroutineScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Guarded by the engine's monitor. It is cleared once its delay ends, so a call during the
    // sync itself schedules a fresh job instead of returning one already past its wait.
    private var scheduled: Job? = null

    /**
     * The jobs started by [scheduleSoon] and not yet completed, so [close] can
     * cancel them.
     */
    private val launched = HashSet<Job>()

    /** Set by [close]; afterwards [scheduleSoon] only hands back cancelled jobs. */
    private var closed = false

    // Written at the start of each sync under the mutex and read by scheduled coroutines without
    // it. Null before the first sync, so the first scheduled sync waits only the debounce.
    @Volatile
    private var lastStartedAt: Long? = null

    val lastResult: StateFlow<SyncResult?> = _lastResult.asStateFlow()

    init {
        // Tells the account which collections merge latest-wins and which append.
        account.latestCollections = collections.filter { it.kind == MergeKind.LATEST }.map { it.name }
        account.appendCollections = collections.filter { it.kind != MergeKind.LATEST }.map { it.name }
        // A smaller map than the list means two collections shared a name.
        require(byName.size == collections.size) { "two collections share a name" }
        // Names are 1 to 20 lowercase ASCII letters; settle recovers a collection from a state key
        // with substringBefore(':'), which needs names without a colon.
        for (name in byName.keys) require(name.matches(COLLECTION)) { "bad collection name" }
        // Feeds the clock value persisted in state into clock, so ticks after a restart are
        // ordered after those already recorded.
        state.clock?.let(clock::observe)
    }

    suspend fun syncNow(): SyncResult {
        val result = syncLocked()
        // onPushed runs after the mutex is released, and only when the sync returns a result
        // rather than throwing.
        if (result.pushed > 0) onPushed()
        onSynced()
        return result
    }

    /**
     * Serialized by [running], so two syncs never push or settle the same
     * outbox entries at once. Cancellation propagates untouched.
     */
    private suspend fun syncLocked(): SyncResult = running.withLock {
        // One Counts lives across every catch-up retry in runRounds, so the totals include work
        // done before a Behind.
        val counts = Counts()
        // Set before any work, so scheduleSoon measures its spacing from the start of this sync,
        // not its end.
        lastStartedAt = now()
        val result = try {
            runRounds(counts)
        } catch (_: KlangAccount.SignInAgain) {
            // The session has to be signed in again; reported as a conflict.
            counts.result(ApiError.Conflict("sign_in_again"))
        } catch (error: ApiError) {
            // An ApiError that once did not handle ends the sync with the partial counts and
            // becomes the result's error; it is not rethrown.
            counts.result(error)
        } catch (error: CancellationException) {
            // Rethrown before the generic catch, so a cancelled sync leaves _lastResult as it was.
            throw error
        } catch (error: Exception) {
            // Anything else is published with its cause and rethrown to the caller.
            _lastResult.value = counts.result(null).copy(cause = error)
            throw error
        }
        _lastResult.value = result
        return result
    }

    private suspend fun runRounds(counts: Counts): SyncResult {
        var catchUps = 0
        while (true) {
            // A fresh keyring every round, so the round after a catchUp works under the newer
            // generation.
            val keys = handBackKeys()
            try {
                return once(keys, counts)
            } catch (_: Behind) {
                // Bounded, so a key that never catches up ends the sync instead
                // of looping.
                if (catchUps++ < MAX_CATCH_UPS && account.catchUp()) continue
                // With MAX_CATCH_UPS at 2, the first and second Behind each retry (0 < 2, 1 < 2),
                // and the third (2 < 2 fails) ends here, so a sync runs at most three rounds; a
                // false catchUp ends it at once.
                return counts.result(ApiError.Conflict("key_rotated"))
            } finally {
                // Runs whether the round returned or threw, so each round's keyring is wiped
                // before the next is fetched.
                keys.wipe()
            }
        }
    }

    /**
     * One reconciliation: push what is owed, pull what exists, push what is
     * still pending after the pull.
     */
    private suspend fun once(keys: Keyring, counts: Counts): SyncResult {
        // Done before pushing, so the outbox is sealed and keyed under the current generation.
        caughtUp(keys)
        var quota: ApiError.QuotaExceeded? = null
        // A paused engine, or one whose account is rotating keys, still pulls.
        val pushing = pushAllowed() && !account.rotating.value
        try {
            if (pushing) push(keys, counts)
        } catch (e: ApiError.QuotaExceeded) {
            // Out of space still pulls; the error is reported in the result.
            quota = e
        } catch (e: ApiError.Conflict) {
            // Only a key_rotated conflict becomes Behind so runRounds can catch up; any other
            // conflict reaches syncLocked.
            if (e.code != "key_rotated") throw e
            throw Behind()
        }
        // Pulls even when the push was skipped or ran out of quota.
        pull(keys, counts)
        afterPull()
        try {
            // The second push sends entries still pending after the pull, such as newer local
            // edits that settle staged over the server's version. It is skipped after a quota
            // error, since space is still missing.
            if (pushing && quota == null && state.read { it.outbox.isNotEmpty() }) push(keys, counts)
        } catch (e: ApiError.Conflict) {
            if (e.code != "key_rotated") throw e
            throw Behind()
        }
        // Counts are reported even when the quota error becomes the result's error.
        return counts.result(quota)
    }

    /**
     * Returns the signed-in keyring after binding [state] to its owner; the
     * owner bytes are zeroed once bound.
     */
    private fun handBackKeys(): Keyring {
        val keys = account.keyring() ?: throw NotSignedIn()
        val owner = keys.stateOwner()
        try {
            // State is bound to this keyring's owner on every call, before the keys are used on
            // it.
            state.bind(Bytes.encode(owner))
        } finally {
            // Runs even if bind throws.
            owner.fill(0)
        }
        return keys
    }

    override fun itemId(collection: String, naturalKey: String): String {
        val keys = account.keyring() ?: throw NotSignedIn()
        try {
            // Touches no state, so the keyring is fetched directly without binding and wiped
            // afterwards.
            return keys.itemId(collection, naturalKey)
        } finally {
            keys.wipe()
        }
    }

    // A local edit keeps the server version already known: an item at version 7 stays at 7 with
    // the new hlc, and pushBatch sends 7 as the version it expects to replace.
    override fun record(collection: String, id: String, body: JsonElement, deleted: Boolean): Hlc {
        val merge = byName[collection] ?: throw IllegalArgumentException("unknown collection $collection")
        // Ids are exactly 22 characters from the URL-safe alphabet.
        require(id.matches(ITEM_ID)) { "bad item id" }
        val keys = handBackKeys()
        try {
            return state.edit { d ->
                val hlc = clock.tick()
                val sealed = RecordCrypto.seal(keys, collection, id, Envelope(hlc, deleted, body))
                // An over-cap record throws IllegalArgumentException after the clock has already
                // ticked.
                require(sealed.size <= MAX_RECORD_BYTES) { "record is ${sealed.size} bytes sealed, over $MAX_RECORD_BYTES" }
                val key = SyncState.key(collection, id)
                // A newer edit of the same item replaces its pending entry, so only the latest
                // body is pushed; settle and pushBatch compare by identity to notice this.
                d.outbox[key] = OutboxEntry(collection, id, hlc, sealed)
                // The version stays whatever is already known; the server's
                // answer replaces it in settle.
                if (merge.kind == MergeKind.LATEST) {
                    // An item never synced starts at version 0.
                    d.items[key] = ItemMeta(d.items[key]?.version ?: 0L, hlc)
                }
                // The clock's latest value is stored in the same edit as the records it stamped.
                d.clock = clock.last
                hlc
            }
        } finally {
            keys.wipe()
        }
    }

    // Every record written here is a live one, never a deletion; the result lists one entry per
    // input, in input order.
    override fun recordAll(collection: String, items: List<Pair<String, JsonElement>>): List<Hlc?> {
        // An empty list returns without fetching keys or touching state.
        if (items.isEmpty()) return emptyList()
        val merge = byName[collection] ?: throw IllegalArgumentException("unknown collection $collection")
        // Every id is checked before any sealing, so one bad id fails the whole call before the
        // clock ticks.
        for ((id, _) in items) require(id.matches(ITEM_ID)) { "bad item id" }
        val keys = handBackKeys()
        try {
            // One edit for the whole set. A record that seals over the cap is
            // left out and comes back as null.
            return state.edit { d ->
                val sealed = items.map { (id, body) ->
                    val hlc = clock.tick()
                    val data = RecordCrypto.seal(keys, collection, id, Envelope(hlc, false, body))
                    if (data.size <= MAX_RECORD_BYTES) Triple(id, hlc, data) else null
                }
                for (entry in sealed) {
                    if (entry == null) continue
                    val (id, hlc, data) = entry
                    val key = SyncState.key(collection, id)
                    d.outbox[key] = OutboxEntry(collection, id, hlc, data)
                    if (merge.kind == MergeKind.LATEST) {
                        d.items[key] = ItemMeta(d.items[key]?.version ?: 0L, hlc)
                    }
                }
                d.clock = clock.last
                // For three items whose second seals over the cap, the answer is [hlc1, null,
                // hlc3].
                sealed.map { it?.second }
            }
        } finally {
            keys.wipe()
        }
    }

    // True once state holds metadata for the pair, which record and recordAll write only for
    // latest-wins collections.
    override fun knows(collection: String, id: String): Boolean =
        state.item(collection, id) != null

    override fun changed() {
        scheduleSoon()
    }

    /**
     * An edit is a request to sync soon, not necessarily now: the debounce folds
     * a burst into one sync, and scheduled syncs start at least
     * [MIN_INTERVAL_MS] apart. Calls coalesce into the pending job.
     *
     * The returned job lets a caller wait for the sync its edit landed in; it
     * may be the one an earlier call already scheduled.
     */
    @Synchronized
    fun scheduleSoon(): Job {
        // A closed engine returns an already-cancelled job, so a caller joining it does not wait.
        if (closed) return Job().apply { cancel() }
        // Coalesces: while a scheduled job is still active, every call returns that same job.
        scheduled?.let { if (it.isActive) return it }
        val job = scope.launch {
            val last = lastStartedAt
            // If the last sync started at 100000 and now is 110000, wait is 20000 and the delay is
            // 20 s; with no earlier sync, or a wait under 5 s, the delay is DEBOUNCE_MS.
            val wait = if (last != null) last + MIN_INTERVAL_MS - now() else 0L
            delay(maxOf(DEBOUNCE_MS, wait))
            synchronized(this@SyncEngine) {
                // The identity check clears scheduled only if it is still this job, not one set by
                // a later call after close cleared it.
                if (scheduled === coroutineContext[Job]) scheduled = null
            }
            // Failures reach _lastResult via syncLocked; there is no caller to
            // throw to.
            try {
                // Calls syncNow, so a scheduled sync also triggers onPushed.
                syncNow()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
        // Set and tracked in the same synchronized call as the check above, so concurrent callers
        // cannot start two jobs.
        scheduled = job
        launched += job
        // Inside the handler, this is the engine, so the removal shares the monitor with
        // scheduleSoon and close.
        job.invokeOnCompletion { synchronized(this) { launched.remove(job) } }
        return job
    }

    /**
     * Refuses new work and cancels what is in flight, without waiting for it.
     * Closed means closed for good.
     */
    fun close() {
        // Takes the snapshot under the monitor and cancels outside it.
        val jobs: List<Job> = synchronized(this) {
            closed = true
            scheduled = null
            launched.toList()
        }
        jobs.forEach { it.cancel() }
        // Also stops anything else launched in a scope this engine created.
        if (ownsScope) scope.cancel()
    }

    // -- push ---------------------------------------------------------------

    /**
     * Pushes the outbox in batches of [PUSH_BATCH]. A round that leaves the
     * outbox non-empty counts toward [MAX_PUSH_ROUNDS]. When the outbox is
     * empty, [SyncBacklog] collections are asked to refill it first.
     */
    private suspend fun push(keys: Keyring, counts: Counts) {
        var rounds = 0
        while (rounds < MAX_PUSH_ROUNDS) {
            var outbox = state.read { it.outbox.values.toList() }
            if (outbox.isEmpty()) {
                var promoted = 0
                // Each SyncBacklog reports how many entries its refill moved into the outbox.
                for (collection in byName.values) if (collection is SyncBacklog) promoted += collection.refill()
                if (promoted == 0) return
                outbox = state.read { it.outbox.values.toList() }
                // Refill may report a count yet leave the outbox empty, which also ends the push.
                if (outbox.isEmpty()) return
            }
            // 450 pending entries go out as requests of 200, 200 and 50.
            for (slice in outbox.chunked(PUSH_BATCH)) {
                pushBatch(keys, slice, counts)
            }
            // Only a round that leaves entries behind counts, so a round that empties the outbox
            // lets the loop keep asking the backlog for more until refill reports 0.
            if (state.read { it.outbox.isNotEmpty() }) rounds++
        }
    }

    private suspend fun pushBatch(keys: Keyring, batch: List<OutboxEntry>, counts: Counts) {
        // Each record carries the server version state last knew for it, or 0 when there is none.
        val records = state.read { d ->
            batch.map { item ->
                val meta = d.items[SyncState.key(item.collection, item.id)]
                PushRecord(item.collection, item.id, meta?.version ?: 0L, item.data)
            }
        }
        val response = try {
            // The keyring's current generation goes with the request.
            api.push(account, records, keys.current)
        } catch (_: ApiError.BadRequest) {
            when {
                batch.size == 1 -> {
                    // A single rejected record is dropped, unless it was
                    // replaced by a newer edit meanwhile.
                    val item = batch.single()
                    val key = SyncState.key(item.collection, item.id)
                    // The identity check removes only the exact entry that was sent.
                    state.edit { d -> if (d.outbox[key] === item) d.outbox.remove(key) }
                    counts.rejected++
                }
                else -> {
                    // Halve the batch to isolate the rejected record.
                    val middle = batch.size / 2
                    pushBatch(keys, batch.subList(0, middle), counts)
                    pushBatch(keys, batch.subList(middle, batch.size), counts)
                    return
                }
            }
            return
        }
        // Only a successful push is settled; a rejected single record returns above.
        settle(keys, batch, response, counts)
    }

    /**
     * Folds a push answer into the state in one edit: conflicts are merged,
     * accepted records leave the outbox and take the server's version.
     */
    private fun settle(keys: Keyring, batch: List<OutboxEntry>, response: PushResult, counts: Counts) {
        // Maps each sent entry's state key to the entry exactly as pushed.
        val sent = batch.associateBy { SyncState.key(it.collection, it.id) }
        state.edit { d ->
            val winners = LinkedHashMap<SyncCollection, MutableList<Pair<String, Envelope>>>()
            val staged = LinkedHashMap<String, ItemMeta>()
            val supplanted = ArrayList<String>()
            for (conflict in response.conflicts) {
                val key = SyncState.key(conflict.collection, conflict.id)
                // Only conflicts about records of this batch are settled here.
                if (sent[key] == null) continue
                counts.conflicts++
                val collection = byName[conflict.collection]
                // remote is null when the server sent no body or the body does not open under
                // these keys.
                val remote = conflict.data?.let { RecordCrypto.open(keys, conflict.collection, conflict.id, it) }
                // A competing body that does not open is counted as skipped.
                if (conflict.data != null && remote == null) counts.skipped++
                remote?.let { clock.observe(it.hlc) }
                // A conflict for a collection this engine does not know is counted, but its outbox
                // entry and metadata stay as they were.
                if (collection == null) continue
                if (collection.kind == MergeKind.APPEND) {
                    // An append conflict just drops the pending entry.
                    supplanted += key
                    continue
                }
                // Without a readable remote body the local edit stays pending
                // on top of the server's version.
                if (remote == null) {
                    val local = d.items[key]?.hlc ?: sent.getValue(key).hlc
                    staged[key] = ItemMeta(conflict.version, local)
                    continue
                }
                val local = d.items[key]?.hlc ?: sent.getValue(key).hlc
                // Ties go to the remote body, since only a strictly newer local hlc keeps the
                // local edit.
                if (local > remote.hlc) {
                    // The local edit is newer: it stays pending on top of the
                    // server's version.
                    staged[key] = ItemMeta(conflict.version, local)
                } else {
                    // Winners are grouped per collection and applied once, after the loop.
                    winners.getOrPut(collection) { ArrayList() }.add(conflict.id to remote)
                    staged[key] = ItemMeta(conflict.version, remote.hlc)
                    supplanted += key
                }
            }

            // Remote winners are applied before the accepted records are folded in.
            for ((collection, remote) in winners) collection.applyRemote(remote)

            for (accept in response.accepted) {
                val key = SyncState.key(accept.collection, accept.id)
                val entry = sent[key] ?: continue
                counts.pushed++
                // Remembered so the pull does not fold this record in again.
                d.echoes.add(accept.version)
                // Track the lowest version accepted under the newest key
                // generation this device has pushed with.
                if (keys.current > d.floorGen) {
                    d.floorGen = keys.current
                    d.floorAt = accept.version
                } else if (keys.current == d.floorGen && accept.version < d.floorAt) {
                    d.floorAt = accept.version
                }
                // An edit recorded while the request was in flight replaced the
                // entry, so it stays pending for its own push.
                if (d.outbox[key] === entry) d.outbox.remove(key)
                val collection = byName[accept.collection]
                if (collection?.kind == MergeKind.LATEST) {
                    val local = d.items[key]?.hlc ?: entry.hlc
                    // maxOf keeps the newer of the tracked hlc and the hlc of the entry that was
                    // pushed.
                    d.items[key] = ItemMeta(accept.version, maxOf(local, entry.hlc))
                }
            }
            // Staged conflict metadata is written after the accepts, so for the same key it
            // replaces what an accept wrote.
            for ((key, meta) in staged) {
                val collection = byName[key.substringBefore(':')]
                if (collection?.kind == MergeKind.LATEST) d.items[key] = meta
            }
            // Entries lost to remote winners or append conflicts leave the outbox last.
            for (key in supplanted) d.outbox.remove(key)
            d.clock = clock.last
        }
    }

    // -- pull ---------------------------------------------------------------

    /**
     * Pulls pages until the server has no more. A record sealed under a key
     * generation newer than [keys] stops the pull: the records before it are
     * applied, and [Behind] is thrown so the caller can catch up.
     */
    private suspend fun pull(keys: Keyring, counts: Counts) {
        while (true) {
            // The cursor is read from state on every page, so it includes what applyPulled stored
            // for the page before.
            val from = state.cursor
            val response = api.pull(account, from)
            // Index of the first record sealed under a newer generation than these keys, or -1
            // when there is none.
            val fence = response.records.indexOfFirst { RecordCrypto.generationOf(it.data) > keys.current }
            if (fence >= 0) {
                val before = response.records.subList(0, fence)
                applyPulled(
                    keys,
                    PullResult(before, before.lastOrNull()?.version ?: from, true),
                    counts,
                )
                throw Behind()
            }
            applyPulled(keys, response, counts)
            // Also stops when the server's cursor does not advance, so an unchanged cursor cannot
            // loop forever.
            if (!response.more || response.cursor <= from) return
        }
    }

    /** Folds one pulled page into the collections and the state in one edit. */
    private fun applyPulled(keys: Keyring, response: PullResult, counts: Counts) {
        state.edit { d ->
            val winners = LinkedHashMap<SyncCollection, MutableList<Pair<String, Envelope>>>()
            val staged = LinkedHashMap<String, ItemMeta>()
            val supplanted = ArrayList<String>()
            // Kept local for the page and written back once at the end.
            var pulledGen = d.pulledGen
            for (rec in response.records) {
                // An echo of this device's own push has nothing to apply.
                if (rec.version in d.echoes) continue
                val collection = byName[rec.collection] ?: continue
                val generation = RecordCrypto.generationOf(rec.data)
                // Records sealed under a generation older than what this device
                // already moved past are skipped.
                var floor = pulledGen
                // Example: pulledGen 1, a latest-wins collection with idGen 2, and a version at or
                // above floorAt with floorGen 3 give floor 3, so a record of generation 2 is
                // skipped.
                if (collection.kind == MergeKind.LATEST) floor = maxOf(floor, d.idGen)
                if (rec.version >= d.floorAt) floor = maxOf(floor, d.floorGen)
                if (generation < floor) {
                    counts.skipped++
                    continue
                }
                val remote = RecordCrypto.open(keys, rec.collection, rec.id, rec.data)
                if (remote == null) {
                    counts.skipped++
                    continue
                }
                // Only a record that actually opened raises the pulled generation.
                pulledGen = maxOf(pulledGen, generation)
                clock.observe(remote.hlc)
                val key = SyncState.key(rec.collection, rec.id)
                // A resealed copy of a record this device already has.
                val resealed = remote.resealedFrom
                // A resealed copy counts as an echo if its source version is at or below the
                // cursor or was pushed from this device.
                val echo = resealed != null && (resealed <= d.cursor || resealed in d.echoes)
                // Append echoes are already applied; latest-wins echoes still go through the hlc
                // comparison below.
                if (collection.kind == MergeKind.APPEND && echo) continue
                if (collection.kind == MergeKind.APPEND) {
                    winners.getOrPut(collection) { ArrayList() }.add(rec.id to remote)
                    continue
                }
                // Staged metadata is checked first, so a second record for the same item in one
                // page is compared against the first.
                val meta = staged[key] ?: d.items[key]
                // Ties keep the local copy.
                if (meta != null && remote.hlc <= meta.hlc) {
                    // The local copy is as new or newer; only the version moves.
                    staged[key] = meta.copy(version = maxOf(meta.version, rec.version))
                    continue
                }
                winners.getOrPut(collection) { ArrayList() }.add(rec.id to remote)
                // The stored version is never lowered, even if the record's version is older than
                // the one already tracked.
                staged[key] = ItemMeta(maxOf(rec.version, meta?.version ?: 0L), remote.hlc)
                supplanted += key
            }
            for ((collection, remote) in winners) {
                collection.applyRemote(remote)
                counts.pulled += remote.size
            }
            d.items.putAll(staged)
            for (key in supplanted) d.outbox.remove(key)
            d.pulledGen = pulledGen
            // The cursor only moves forward.
            if (response.cursor > d.cursor) d.cursor = response.cursor
            // Echoes are dropped once the cursor reaches them, so the set holds only versions
            // ahead of the cursor.
            d.echoes.removeAll { it <= d.cursor }
            d.clock = clock.last
        }
    }

    // -- keys ---------------------------------------------------------------

    /**
     * Moves tracked item ids minted under an older key generation to the
     * current one, then reseals the outbox.
     */
    private fun caughtUp(keys: Keyring) {
        state.edit { d ->
            if (d.idGen >= keys.current) return@edit
            val from = d.idGen
            // Only checks that the old generation's key is still available.
            val old = keys.key(from)?.also { it.fill(0) }
            // If the old key is gone, no ids move, yet idGen still advances below, so the
            // migration is not attempted again.
            if (old != null) {
                for (collection in byName.values) {
                    if (collection.kind != MergeKind.LATEST) continue
                    for (natural in collection.naturalKeys()) {
                        // The same natural key yields the old id under the from generation and the
                        // new id under the current one.
                        val oldKey = SyncState.key(collection.name, keys.itemId(collection.name, natural, from))
                        val meta = d.items.remove(oldKey) ?: continue
                        val newKey = SyncState.key(collection.name, keys.itemId(collection.name, natural, keys.current))
                        // Metadata already at the new id wins; a moved item starts at version 0
                        // under its new id.
                        if (!d.items.containsKey(newKey)) d.items[newKey] = ItemMeta(0L, meta.hlc)
                    }
                }
            }
            d.idGen = keys.current
        }
        // Runs on every sync, even when idGen was already current; it touches only entries sealed
        // under an older generation.
        reseal(keys)
    }

    /**
     * Re-seals outbox entries sealed under an older key generation. Tracked
     * records carrying a natural key under "k" move to the id minted under the
     * current generation; entries that no longer open are dropped.
     */
    private fun reseal(keys: Keyring) {
        state.edit { d ->
            val old = d.outbox.filterValues { RecordCrypto.generationOf(it.data) < keys.current }
            for ((key, entry) in old) {
                d.outbox.remove(key)
                // The entry was already removed above, so one that does not open is simply
                // dropped.
                val envelope = RecordCrypto.open(keys, entry.collection, entry.id, entry.data) ?: continue
                val latest = byName[entry.collection]?.kind == MergeKind.LATEST
                // The natural key is the string content of the body's "k" field, when the body is
                // an object.
                val natural = ((envelope.body as? JsonObject)?.get("k") as? JsonPrimitive)?.content
                val newId = if (latest && natural != null) keys.itemId(entry.collection, natural) else entry.id
                val newKey = SyncState.key(entry.collection, newId)
                // If the new key already holds an entry, that entry is kept and the resealed one
                // is dropped.
                if (!d.outbox.containsKey(newKey)) {
                    d.outbox[newKey] = OutboxEntry(
                        entry.collection,
                        newId,
                        entry.hlc,
                        RecordCrypto.seal(keys, entry.collection, newId, envelope),
                    )
                    if (latest && newId != entry.id) {
                        // Metadata already at the new id wins; otherwise the moved item starts at
                        // version 0.
                        d.items[newKey] = d.items[newKey] ?: ItemMeta(0L, entry.hlc)
                    }
                }
            }
        }
    }

    /** Running totals for one sync. */
    private class Counts {
        var pushed: Int = 0
        var pulled: Int = 0
        var conflicts: Int = 0
        var skipped: Int = 0
        var rejected: Int = 0

        /**
         * Builds a snapshot of the totals with the given error, or none.
         */
        fun result(error: ApiError?) = SyncResult(pushed, pulled, conflicts, skipped, rejected, error)
    }

    /**
     * The server holds records sealed under a key generation newer than this
     * device's keyring.
     */
    private class Behind : Exception()

    companion object {
        /** Outbox entries sent per push request. */
        const val PUSH_BATCH = 200

        /** Rounds one [push] may run while the outbox stays non-empty. */
        private const val MAX_PUSH_ROUNDS = 5

        /**
         * How many times one [syncNow] may catch up to a newer key generation
         * before ending with `key_rotated`.
         */
        private const val MAX_CATCH_UPS = 2

        /** Least wait before a scheduled sync starts. */
        const val DEBOUNCE_MS = 5_000L

        /** Least spacing between the starts of a sync and a scheduled one. */
        const val MIN_INTERVAL_MS = 30_000L

        /** Largest sealed record [record] accepts. */
        const val MAX_RECORD_BYTES = 64 * 1024

        /**
         * Whole-string match: 1 to 20 lowercase ASCII letters.
         */
        private val COLLECTION = Regex("[a-z]{1,20}")
        /**
         * Whole-string match: exactly 22 letters, digits, underscores or hyphens.
         */
        private val ITEM_ID = Regex("[A-Za-z0-9_-]{22}")
    }
}
