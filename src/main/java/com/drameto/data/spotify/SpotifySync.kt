/*
 * Keeps mirrored Spotify playlists and "Made for you" mixes in step with a web session. sync and
 * syncMixesOnly launch at most one background job on an IO scope. run refreshes the mixes, checks
 * each playlist's revision in parallel, refetches only the changed ones, matches their tracks
 * through matchAll and hands them to LibraryStore. The match cache, the mixes and the last sync
 * time go to a file through save after each step. init must run first to set that file and reload
 * it, or save does nothing.
 */
package com.drameto.data.spotify

import android.content.Context
import com.drameto.data.DebugLog
import com.drameto.data.library.LibraryStore
import com.drameto.data.library.SongRef
import com.drameto.data.settings.AppSettings
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object SpotifySync {

    private const val TAG = "SpotifySync"
    /**
     * Caps concurrent requests. Each revision check and each matchAll call makes its own
     * Semaphore, so nested limits are separate.
     */
    private const val PARALLEL = 4
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, the six-hour freshness window for both sync entry
     * points.
     */
    private const val EVERY_MS = 6 * 60 * 60 * 1000L
    /**
     * 60,000 ms, the freshness window used when sync is called with now.
     */
    private const val MIN_GAP_MS = 60 * 1000L
    /**
     * A mix must end up with at least this many matched songs to be kept.
     */
    private const val MIX_MIN = 6
    /**
     * Only the first twelve lists returned by madeForYou are considered.
     */
    private const val MAX_MIXES = 12

    /**
     * Unknown keys are ignored, so a saved file carrying extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * SupervisorJob keeps the scope alive after a failed job, so later syncs can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Shared by sync and syncMixesOnly. Both return early while it is active.
     */
    private var job: Job? = null

    /**
     * Null until init runs. Until then save returns without writing.
     */
    private var file: File? = null

    /** Matching results, kept across restarts. */
    private val found = ConcurrentHashMap<String, SongRef>()

    /** The sync's progress and outcome. */
    data class Status(
        val running: Boolean = false,
        val current: String? = null,
        val index: Int = 0,
        val count: Int = 0,
        val lastSynced: Long = 0L,
        val error: String? = null,
        val retryable: Boolean = false,
        /** Asking which playlists changed, before any catching-up has started. */
        val checking: Boolean = false,
        /** How many playlists the change check turned up. */
        val changed: Int = 0,
    )

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    private val _mixes = MutableStateFlow<List<Mix>>(emptyList())
    val mixes: StateFlow<List<Mix>> = _mixes.asStateFlow()

    /**
     * Kept only in memory and set only by syncMixesOnly, so after a restart the first
     * syncMixesOnly call runs at once.
     */
    @Volatile
    private var mixesAt = 0L

    /** Everything that has to outlive the process. */
    @Serializable
    private data class Saved(
        val lastSynced: Long = 0L,
        val found: Map<String, SongRef> = emptyMap(),
        val mixes: List<Mix> = emptyList(),
    )

    /**
     * Loading runs in the background. A missing file leaves state empty, and any read or decode
     * failure is logged and ignored.
     */
    fun init(context: Context) {
        val f = File(context.applicationContext.filesDir, "spotify-sync.json")
        file = f
        scope.launch {
            runCatching {
                if (!f.exists()) return@launch
                val saved = json.decodeFromString(Saved.serializer(), f.readSealedText())
                // putAll merges into the cache, so saved entries overwrite any match added under
                // the same id before loading finished.
                found.putAll(saved.found)
                _mixes.value = saved.mixes
                _status.update { it.copy(lastSynced = saved.lastSynced) }
            }.onFailure { DebugLog.w(TAG, "couldn't load", it) }
        }
    }

    /**
     * Starts a sync. No-op while one is running, or while the last one is still fresh and ended
     * without an error, unless [force] is set.
     */
    fun sync(
        cookie: String,
        force: Boolean = false,
        onSignedOut: (String) -> Unit = {},
        now: Boolean = false,
        withMixes: Boolean = true,
    ) {
        if (job?.isActive == true) return
        // Example: a successful sync two hours ago gives 7,200,000 ms. That is under six hours, so
        // the call is skipped, but it is over one minute, so it runs with now. If the last run
        // left an error, the sync always runs.
        val fresh = System.currentTimeMillis() - _status.value.lastSynced
        // With [now] the last sync counts as fresh for a minute, otherwise for six hours.
        if (!force && _status.value.error == null && fresh < if (now) MIN_GAP_MS else EVERY_MS) return
        job = scope.launch {
            _status.update { it.copy(running = true, error = null, retryable = false) }
            try {
                run(cookie, force, withMixes)
                _status.update { it.copy(lastSynced = System.currentTimeMillis()) }
                // lastSynced advances only when run completes without throwing.
                save(_status.value.lastSynced)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job ends cancelled. The finally block still
                // clears the progress fields.
                throw e
            } catch (e: SpotifyWebPlayer.SignedOut) {
                // The error is marked not retryable, and onSignedOut receives the same message.
                _status.update { it.copy(error = "Spotify has signed out", retryable = false) }
                onSignedOut("Spotify has signed out")
            } catch (e: Exception) {
                // lastSynced is left unchanged and an error is set, so the next sync call runs
                // regardless of freshness.
                _status.update { it.copy(error = "Couldn't catch up with Spotify", retryable = true) }
            } finally {
                // index and count are not reset and keep their last values.
                _status.update { it.copy(running = false, current = null, checking = false, changed = 0) }
            }
        }
    }

    /** Syncs just the mixes, when they are turned on, at most every six hours. */
    fun syncMixesOnly(cookie: String) {
        // This path neither sets running nor clears an earlier error before it starts.
        if (job?.isActive == true || !AppSettings.ui.value.spotifyMixes) return
        if (System.currentTimeMillis() - mixesAt < EVERY_MS) return
        job = scope.launch {
            try {
                syncMixes(cookie, force = false)
                // mixesAt is set only on success, so a failed attempt is retried on the next call.
                mixesAt = System.currentTimeMillis()
            } catch (e: CancellationException) {
                throw e
            } catch (e: SpotifyWebPlayer.SignedOut) {
                _status.update { it.copy(error = "Spotify has signed out", retryable = false) }
            } catch (e: Exception) {
                _status.update { it.copy(error = "Couldn't check mixes", retryable = true) }
            } finally {
                _status.update { it.copy(running = false, current = null) }
            }
        }
    }

    fun cancel() = job?.cancel()

    /**
     * Syncs the mixes first, then every playlist that changed, and finally drops the Spotify
     * playlists that are no longer listed.
     */
    private suspend fun run(cookie: String, force: Boolean, withMixes: Boolean) {
        // A signed-out error or a connection failure aborts the whole sync. Any other mix failure
        // is logged, and the playlists still sync.
        if (withMixes && AppSettings.ui.value.spotifyMixes) {
            try {
                syncMixes(cookie, force)
            } catch (e: CancellationException) {
                throw e
            } catch (e: SpotifyWebPlayer.SignedOut) {
                throw e
            } catch (e: Exception) {
                if (spotifyConnectionFailure(e)) throw e
                DebugLog.w(TAG, "mixes failed", e)
            }
        }
        _status.update { it.copy(checking = true, current = null) }
        // Playlists whose ids are in spotifySkip are never checked or fetched.
        val watched = LibraryStore.spotifySkip
        val lists = SpotifyLibrary.playlists(cookie).filterNot { it.id in watched }
        val mirrors = LibraryStore.playlists.value
            .filter { it.spotifyId != null }
            .associateBy { it.spotifyId }
        // Changed playlists are looked for at most PARALLEL at a time.
        val gate = Semaphore(PARALLEL)
        // A list is refetched when force is set, when it has no mirror, or when its revision
        // differs from the stored one. awaitAll keeps the order of lists. A throwing revision call
        // cancels the sibling checks and propagates to sync.
        val matched = coroutineScope {
            lists.map { list ->
                async {
                    gate.withPermit {
                        val mine = mirrors[list.id]
                        list.takeIf {
                            force || mine == null ||
                                SpotifyLibrary.revision(cookie, list.id) != mine.spotifyRevision
                        }
                    }
                }
            }.awaitAll().filterNotNull()
        }
        _status.update { it.copy(checking = false, changed = matched.size) }
        // index is 1-based. With three changed lists, progress shows 1/3, 2/3, 3/3.
        matched.forEachIndexed { i, list ->
            _status.update {
                it.copy(current = list.name, index = i + 1, count = matched.size)
            }
            // The returned revision is stored with the playlist and compared on the next check.
            val (raw, revision) = SpotifyLibrary.tracks(cookie, list.id)
            // Saved after each playlist.
            LibraryStore.putSpotifyPlaylist(
                list.id, list.name, matchAll(raw).map { it.toSong() }, revision, list.imageUrl,
            )
            // Saving after each playlist keeps the matches made so far if a later step fails.
            // lastSynced still holds the previous time here.
            save(_status.value.lastSynced)
        }
        // Playlists Spotify no longer lists are dropped.
        LibraryStore.dropSpotifyPlaylists(lists.mapTo(HashSet()) { it.id })
    }

    /** Rebuilds the "Made for you" mixes, reusing any whose revision hasn't moved. */
    private suspend fun syncMixes(cookie: String, force: Boolean) {
        val lists = SpotifyLibrary.madeForYou(cookie).take(MAX_MIXES)
        val kept = _mixes.value.associateBy { it.id }
        // Mixes are handled one after another, unlike the parallel playlist checks.
        val rebuilt = lists.mapIndexedNotNull { i, mix ->
            _status.update { it.copy(current = mix.name, index = i + 1, count = lists.size) }
            // A revision that hasn't moved means the mix wasn't rebuilt.
            val known = kept[mix.id]
            // force, a new mix id, or a null revision all lead to a full refetch.
            if (known != null && !force) {
                val revision = SpotifyLibrary.revision(cookie, mix.id)
                if (revision != null && revision == known.revision) {
                    // The reused mix keeps its songs and revision, and only its name, owner text
                    // and image are refreshed.
                    return@mapIndexedNotNull known.copy(
                        name = mix.name,
                        description = mix.owner,
                        imageUrl = mix.imageUrl,
                    )
                }
            }
            val (items, revision) = SpotifyLibrary.tracks(cookie, mix.id)
            Mix(mix.id, mix.name, mix.owner, mix.imageUrl, revision, matchAll(items))
        }
        // Mixes with too few matched songs are left out.
        _mixes.value = rebuilt.filter { it.songs.size >= MIX_MIN }
        // Saving here lets syncMixesOnly persist mixes without touching lastSynced.
        save(_status.value.lastSynced)
    }

    /** Matches each item to a song, reusing earlier results from [found]. */
    private suspend fun matchAll(items: List<SpotifyLibrary.Item>): List<SongRef> = coroutineScope {
        val gate = Semaphore(PARALLEL)
        items.map { item ->
            async {
                gate.withPermit {
                    // Items with no match are not cached and are retried on the next run.
                    // Unmatched items are dropped from the result, and the order of the rest is
                    // kept.
                    found[item.uri] ?: PlaylistImport.match(item.track)
                        ?.let(SongRef::of)?.also { found[item.uri] = it }
                }
            }
        }.awaitAll().filterNotNull()
    }

    /** Persists the sync time, the matches and the mixes. */
    private fun save(lastSynced: Long) {
        val f = file ?: return
        runCatching {
            f.writeSealedText(
                json.encodeToString(Saved.serializer(), Saved(lastSynced, HashMap(found), _mixes.value)),
            )
        }.onFailure { DebugLog.w(TAG, "couldn't save", it) }
    }

    /** The playlists behind the "Made for you" shelf. */
    @Serializable
    data class Mix(
        val id: String,
        val name: String,
        val description: String? = null,
        val imageUrl: String? = null,
        /** Spotify's marker for the list's current version; an unchanged one means the mix is reused. */
        val revision: String? = null,
        val songs: List<SongRef> = emptyList(),
    ) {
        /**
         * It has no backing field, so it is recomputed on each read and not serialized.
         */
        val readableDescription get() = SpotifyLibrary.plainDescription(description)
    }
}
