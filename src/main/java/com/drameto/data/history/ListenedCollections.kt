/*
 * Keeps a newest-first list of played playlists and albums in memory, saves it to a JSON file in
 * the app's files directory and merges in copies that arrive through sync. init loads the file
 * into the state flow, then starts a collector that marks the file dirty on every later change and
 * writes it once changes stop for 1.5 seconds. played, clear and applyFromSync all change the list
 * only through the MutableStateFlow, so every change goes down that one save path. Anything set
 * before init is replaced by what init reads, and nothing is written until init has run.
 */
package com.drameto.data.history

import android.content.Context
import com.drameto.data.DebugLog
import com.drameto.data.SavedFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.*
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The playlists and albums you've played. [plays] is held as an ordered list
 * (most recent first), kept in `listened-collections.json`, and merged with the
 * other devices' copies through [applyFromSync].
 */
object ListenedCollections {

    /**
     * Without this, everything you've ever played lives on forever in
     * `listened-collections.json`, so the list is trimmed to the 200 most
     * recently played entries.
     */
    private const val KEPT = 200

    /**
     * How many play times are kept per playlist or album; beyond this, the
     * oldest are dropped.
     */
    const val PLAYS_KEPT = 30

    /**
     * ignoreUnknownKeys lets a saved file that carries fields CollectionPlay doesn't declare still
     * decode instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(CollectionPlay.serializer())

    /**
     * SupervisorJob stops a failure in one launched coroutine from cancelling the scope, and
     * nothing here cancels it, so the save collector runs for the life of the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _plays = MutableStateFlow<List<CollectionPlay>>(emptyList())
    val plays: StateFlow<List<CollectionPlay>> = _plays.asStateFlow()

    // Null until init(); flush() writes through it if it's there.
    private var saved: SavedFile? = null

    fun init(context: Context) {
        val file = SavedFile(File(context.filesDir, "listened-collections.json"), "ListenedCollections")
        saved = file
        // Read whatever is on disk from a previous session first, so [plays] starts
        // populated instead of empty until the first new playback comes in.
        val loaded = file.read(emptyList()) { json.decodeFromString(serializer, it) }
        _plays.value = loaded
        // Every time [plays] changes, note that there's something unsaved, then write
        // to disk after 1.5 quiet seconds. flushIfDirty covers whatever is still
        // pending when the app goes away before the write fires.
        scope.launch {
            // With changes at 0 s and 1 s, the debounce gives a single write at about 2.5 s,
            // holding the list as it stood at 1 s.
            _plays
                // Skip the leading emission if it's just what we read off disk —
                // otherwise we start a fresh timer to write back what we just loaded.
                .dropWhile { it === loaded }
                .onEach { file.dirty = true }
                .debounce(1500)
                .collect { list ->
                    runCatching { file.write(json.encodeToString(serializer, list)) }
                        .onFailure { DebugLog.w("ListenedCollections", "Couldn't save played albums and playlists: ${it.message}") }
                }
        }
    }

    /** On the way out — write whatever hasn't reached disk yet, if anything has
     *  changed since the last save. */
    fun flush() {
        // If init never ran, saved is null and nothing is written.
        saved?.flushIfDirty { json.encodeToString(serializer, _plays.value) }
    }

    /**
     * Drops any previous entry for this [browseId] and puts this play at the top.
     * Ignores a blank [browseId] or [title].
     */
    fun played(browseId: String, title: String, subtitle: String, thumbnailUrl: String?, now: Long = System.currentTimeMillis()) {
        // A blank id or title returns before update, so the flow doesn't emit and no save is
        // scheduled.
        if (browseId.isBlank() || title.isBlank()) return
        // update may run the lambda more than once under contention, so the new list is built only
        // from its argument. For example, an existing playedAt of [500, 300] with now = 900
        // becomes [900, 500, 300], and the entry moves to index 0.
        _plays.update { list ->
            val existing = list.find { it.browseId == browseId }
            // A call can land without a thumbnail — keep whatever the last good
            // one was instead of blanking it out.
            val play = CollectionPlay(
                browseId = browseId,
                title = title,
                subtitle = subtitle,
                thumbnailUrl = thumbnailUrl ?: existing?.thumbnailUrl,
                // Newest first, older plays trimmed off the end
                playedAt = (listOf(now) + (existing?.playedAt.orEmpty())).take(PLAYS_KEPT),
            )
            (listOf(play) + list.filterNot { it.browseId == browseId }).take(KEPT)
        }
    }

    /** Wipes the list. */
    fun clear() {
        // This goes through the same save path, so an empty list is written after the debounce.
        _plays.value = emptyList()
    }

    /**
     * Applies a sync round on top of whatever's in memory. New albums and playlists merge in;
     * changed ones are resolved as described in [merge]; deleted ones are removed.
     */
    fun applyFromSync(upserts: Map<String, CollectionPlay>, deletes: Set<String>) {
        // update applies merge against the value current at that moment, so a played call that
        // races with sync isn't overwritten.
        _plays.update { merge(it, upserts, deletes) }
    }

    /**
     * The whole sync problem, as one pure function:
     *
     *  - an entry only the remote has is added as-is, capped to the same most-recent
     *    window [played] keeps;
     *  - one both sides have takes the copy with the newest play time, ties going to
     *    the local entry — with its [CollectionPlay.playedAt] union'd with the
     *    remote's either way;
     *  - [deletes] wins outright.
     */
    internal fun merge(
        list: List<CollectionPlay>,
        upserts: Map<String, CollectionPlay>,
        deletes: Set<String>,
    ): List<CollectionPlay> {
        // Keyed by browseId, so each entry appears only once; the insertion order is thrown away
        // by the final sort.
        val merged = LinkedHashMap<String, CollectionPlay>()
        // Start with what we have locally — unless it's been marked deleted.
        for (play in list) if (play.browseId !in deletes) merged[play.browseId] = play
        for ((id, theirs) in upserts) {
            // A doc claiming a different browseId than its map key is skipped, and a
            // delete always wins outright.
            if (theirs.browseId != id || id in deletes) continue
            val ours = merged[id]
            if (ours == null) {
                // Sorting here makes the first element the newest, which the final
                // sortedByDescending on firstOrNull relies on.
                merged[id] = theirs.copy(playedAt = theirs.playedAt.sortedDescending().take(PLAYS_KEPT))
            } else {
                // An empty playedAt counts as 0, so any copy with at least one play beats it.
                val theirNewest = theirs.playedAt.maxOrNull() ?: 0L
                val ourNewest = ours.playedAt.maxOrNull() ?: 0L
                // Ties go to local.
                val winner = if (theirNewest > ourNewest) theirs else ours
                // The backfill can only land on ours.thumbnailUrl or theirs.thumbnailUrl, because
                // winner is one of the two.
                merged[id] = winner.copy(
                    // Backfill a thumbnail the newer copy never had.
                    thumbnailUrl = winner.thumbnailUrl ?: ours.thumbnailUrl ?: theirs.thumbnailUrl,

                    // Plays from both sides are unioned; distinct() collapses the
                    // ones both sides already have.
                    playedAt = (ours.playedAt + theirs.playedAt).distinct()
                        .sortedDescending().take(PLAYS_KEPT),
                )
            }
        }
        // Newest played first, capped at KEPT.
        return merged.values.sortedByDescending { it.playedAt.firstOrNull() ?: 0L }.take(KEPT)
    }
}
