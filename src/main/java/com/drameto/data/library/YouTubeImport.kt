/*
 * Keeps local copies of the signed-in account's YouTube Music playlists and Liked Music in step
 * with the remote library, on a process-wide IO scope. init restores the saved stamp and account,
 * then watches the sign-in and account pair and calls sync on each change. sync decides whether a
 * pass may start and launches run with the Music source and the Store sink. run reads Liked Music
 * first, then the other playlists a few at a time, puts each read that succeeded, drops copies
 * outside the keep set, and rethrows the first failure last. Progress and errors reach observers
 * through status.
 */
package com.drameto.data.library

import android.content.Context
import com.drameto.data.DebugLog
import com.drameto.data.LibrarySignedOut
import com.drameto.data.MusicRepository
import com.drameto.data.accountLikedSongs
import com.drameto.data.remotePlaylist
import com.drameto.data.account.AccountStore
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Imports the signed-in account's YouTube Music playlists and Liked Music into the local library
 *  and keeps them current. It runs in its own process-lived scope rather than anything on screen,
 *  so leaving the screen doesn't stop a pass.
 *
 *  An empty playlist listing from YouTube is never taken as the truth about the library while
 *  imported copies other than Liked Music exist. */
object YouTubeImport {
    // Browse ids of the account's Liked Music and Episodes shelves. Other playlists carry a "VL"
    // prefix on their browse id in the listing.
    const val LIKED_ID = "LM"
    /**
     * Filtered out of the playlist listing in run along with Liked Music, so it is never copied.
     */
    private const val EPISODES_ID = "SE"
    const val LIKED_NAME = "Liked Music"

    /**
     * Snapshot published through status: current is a playlist title, index counts reads started
     * and count is how many playlists this pass walks.
     */
    data class Status(
        val running: Boolean = false,
        val current: String? = null,
        val index: Int = 0,
        val count: Int = 0,
        /** epoch ms of the last completed pass; 0 = never. */
        val lastSynced: Long = 0L,
        /** non-null ⇒ the last pass failed. [sync] retries it on its own after a short gap. */
        val error: String? = null,
    )

    /**
     * Written by init, sync and run. update is atomic, so the parallel reads in run can each
     * advance the progress without losing one another's changes.
     */
    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    // Process-lived — the whole point is that leaving the Library doesn't stop it. SupervisorJob so
    // one failure can't take the scope (and every later sync) down with it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unknown keys are ignored, so a saved file with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Persisted form of the import state. The defaults let a partial file decode to never synced
     * with no account.
     */
    @Serializable
    private data class Saved(val lastSynced: Long = 0L, val account: String? = null)

    /**
     * Set by init. save does nothing until init has run.
     */
    private var file: File? = null
    /**
     * The last launched pass. sync hands it back for as long as it is active.
     */
    private var job: Job? = null
    /** Which account the running [job] was started for. */
    private var jobAccount: String? = null

    /** When the last pass was started, so failed attempts back off. */
    private var lastTried = 0L

    /** The account of the last completed pass. Read in once from [file] and updated whenever a
     *  pass completes. */
    private var lastAccount: String? = null

    fun init(context: Context) {
        // Lives in the app's private files directory.
        val f = File(context.applicationContext.filesDir, "youtube-import.json").also { file = it }
        // Sealed, not plain: this file holds the account's email.
        runCatching { json.decodeFromString<Saved>(readSealedText(f)) }.getOrNull()?.let { saved ->
            lastAccount = saved.account
            // Only the stamp reaches status. error starts null, so an unforced sync waits EVERY_MS
            // from the saved stamp.
            _status.update { it.copy(lastSynced = saved.lastSynced) }
        }

        // Quietly, on every sign-in (the state is replayed, so a returning session goes through
        // here too). The account is keyed too, not just the sign-in: the account can change while
        // the signed-in state stays the same. Signing out cancels a running pass, and a different
        // account than the last completed pass forces a fresh one.
        scope.launch {
            // Collapses the pair to the email, or to null when signed out or blank.
            // distinctUntilChanged then ignores a repeat of the same value.
            combine(AccountStore.signedIn, AccountStore.account) { signedIn, account ->
                account?.email?.takeIf { signedIn && it.isNotBlank() }
            }.distinctUntilChanged().collect { account ->
                val running = job
                // A null here means signed out, so any running pass is cancelled and no new one
                // starts.
                if (account == null) {
                    running?.cancel()
                    return@collect
                }
                if (running?.isActive == true && jobAccount != account) {
                    // The account changed mid-import. Stop, and only then start afresh — cancel()
                    // alone could leave the old job still active, and sync() would hand that back
                    // instead of starting a new pass.
                    running.cancelAndJoin()
                }
                // A restart with the same account as the saved one gives force = false, so the
                // six-hour gate still applies.
                sync(force = account != lastAccount)
            }
        }
    }

    /** Start a pass if one isn't already running and the last one isn't too recent. Returns the
     *  running job, the newly started one, or null when nothing was started.
     *
     *  A failed pass retries after [MIN_GAP_MS]; a successful one waits [EVERY_MS], or only
     *  [MIN_GAP_MS] when [now] is set. [force] skips the wait altogether. */
    @Synchronized
    fun sync(force: Boolean = false, now: Boolean = false): Job? {
        val running = job
        // An active pass is returned even when force is set, so two passes never overlap.
        if (running?.isActive == true) return running

        // Null when signed out or when the email is blank.
        val account = Music.account() ?: return null

        val at = System.currentTimeMillis()
        if (!force) {
            // Example: after a failure, a retry 30 s later gives 30_000 < 60_000, so it waits.
            // After a success 2 h ago, 7_200_000 < 21_600_000 waits, but with now set, 7_200_000 <
            // 60_000 is false, so a pass starts.
            val wait = if (_status.value.error != null) at - lastTried < MIN_GAP_MS
                       else at - _status.value.lastSynced < if (now) MIN_GAP_MS else EVERY_MS
            if (wait) return null
        }
        // Stamped before the launch, so the backoff after a failure counts from when that attempt
        // started.
        lastTried = at
        jobAccount = account

        val started = scope.launch {
            try {
                run(Music, Store)
                val done = System.currentTimeMillis()
                // A sign-out in the middle throws (CancellationException below), and gets neither
                // stamp — so lastAccount lands only on a *completed* pass.
                lastAccount = account
                // Success clears any earlier error, which puts sync back on the EVERY_MS schedule.
                _status.update { it.copy(running = false, current = null, lastSynced = done, error = null) }
                save(done, account)
            } catch (e: CancellationException) {
                // Sign-out cancels mid-import. That's not a failure and shows no error; nothing is
                // dropped from the library by a pass that didn't finish.
                _status.update { it.copy(running = false, current = null) }
                // Rethrown so the job ends as cancelled rather than completed.
                throw e
            } catch (e: Exception) {
                // lastSynced stays as it was and error becomes non-null, so sync allows another
                // try once MIN_GAP_MS has passed since lastTried.
                DebugLog.w(TAG, "import failed", e)
                _status.update {
                    it.copy(running = false, current = null, error =
                        if (e is LibrarySignedOut) e.message
                        else "Couldn't reach YouTube Music just now. Check the connection and try again.")
                }
            }
        }
        job = started
        return started
    }

    private fun save(lastSynced: Long, account: String) {
        // Overwrites the whole file with the latest stamp and account.
        val f = file ?: return
        // Sealed, because it holds the account's email.
        runCatching { writeSealedText(f, json.encodeToString(Saved(lastSynced, account))) }
            .onFailure { DebugLog.w(TAG, "Couldn't save the import state", it) }
    }

    /**
     * Throws a cancellation when the account signed in now is not the one the pass began with.
     * sync's handler then treats it like a sign-out, with no error shown.
     */
    private fun runSameAccount(source: YouTubeLibrarySource, account: String) {
        if (source.account() != account) {
            throw CancellationException("the account changed")
        }
    }

    /**
     * Sink backed by LibraryStore. copies is rebuilt from the current playlists' YouTube ids on
     * every read.
     */
    private object Store : YouTubeCopySink {
        override val skip: Set<String> get() = LibraryStore.youtubeSkip
        override val copies: HashSet<String>
            get() = LibraryStore.playlists.value.mapNotNullTo(HashSet()) { it.youtubeId }
        override fun drop(keep: Set<String>, account: String?) =
            LibraryStore.dropYouTubePlaylists(keep, account)
        override fun put(youtubeId: String, name: String, songs: List<Song>, coverUrl: String?, account: String?) =
            LibraryStore.putYouTubePlaylist(youtubeId, name, songs, coverUrl, account)
    }

    /**
     * Takes the source and sink as parameters, so any YouTubeLibrarySource and YouTubeCopySink can
     * drive it. Status updates here still go to the shared _status.
     */
    internal suspend fun run(source: YouTubeLibrarySource, sink: YouTubeCopySink) {
        // The account this pass belongs to — sampled before anything moves, and checked again
        // before anything is written, so a pass never writes one account's reads under another.
        val account = source.account() ?: return

        // Resets the progress and clears the error at the start of each pass.
        _status.update { it.copy(running = true, current = null, index = 0, count = 0, error = null) }

        // Playlist ids without the "VL" browse prefix, minus Liked Music and Episodes, each once.
        val lists: List<Pair<String, ShelfItem>> = source.playlists()
            .mapNotNull { item -> item.browseId?.removePrefix("VL")?.let { it to item } }
            .filter { it.first != LIKED_ID && it.first != EPISODES_ID }
            .distinctBy { it.first }
        // An empty playlists list while copies other than Liked Music exist is treated as a read
        // failure: with nothing to walk, this pass would otherwise return cleanly and drop every
        // copy the listing doesn't mention.
        if (lists.isEmpty() && sink.copies.any { it != LIKED_ID }) {
            // Thrown as an ordinary exception, so sync records it as a failure. Nothing is put or
            // dropped.
            throw IllegalStateException("no playlists in the library listing")
        }

        // Failures are remembered and rethrown once the pass has settled, not waved past: a
        // playlist that didn't read isn't put, but its id is still in `keep`, so the copy already
        // in the library isn't dropped.
        val skip = sink.skip
        // Skipped ids are neither read nor added to keep, so the final drop handles their copies
        // like ones the listing no longer mentions.
        val wanted = lists.filterNot { it.first in skip }
        // Liked Music is always kept, even when its read failed.
        val keep = wanted.mapTo(HashSet()) { it.first } + LIKED_ID
        // Filled from the parallel reads below, so every add locks on the list.
        val failures = ArrayList<Exception>()

        // Cancellation passes straight through. Any other failure is recorded and the pass goes
        // on.
        val liked = try {
            source.liked()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failures.add(e)
            null
        }
        if (liked != null) {
            runSameAccount(source, account)
            // A completed read is stored even when it found nothing; a failed read isn't, so the
            // copy already in the library stays. Liked Music has no cover.
            sink.put(LIKED_ID, LIKED_NAME, liked, null, account)
        }

        // Independent network reads, so a handful at a time rather than strictly one by one.
        // `current` is whichever read started most recently; `index` counts the reads started.
        val gate = Semaphore(PARALLEL)
        // Numbers reads in the order they take a permit.
        val started = AtomicInteger()
        coroutineScope {
            wanted.map { (id, item) ->
                async {
                    // The permit covers only the network read, so put runs after the permit is
                    // released.
                    val songs = gate.withPermit {
                        val n = started.incrementAndGet()
                        _status.update {
                            // maxOf keeps index from going back when updates land out of order. If
                            // reads 3 and 4 start and 4's update lands first, 3's update gives
                            // maxOf(4, 3) = 4.
                            it.copy(current = item.title, index = maxOf(it.index, n), count = wanted.size)
                        }
                        try {
                            source.songs(id)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            DebugLog.w(TAG, "couldn't read ${item.title}", e)
                            synchronized(failures) { failures.add(e) }
                            null
                        }
                    }
                    // Null means the read failed, and the existing copy is left as it is.
                    if (songs != null) {
                        runSameAccount(source, account)
                        // Keeps the cover the shelf already showed for this playlist.
                        sink.put(id, item.title, songs, item.thumbnailUrl, account)
                    }
                }
            }.awaitAll()
        }
        // Checked again before the drop, so a different account's copies are never removed under
        // this pass.
        runSameAccount(source, account)
        sink.drop(keep, account)
        // Rethrown only after the drop, so the copies already put stay and the pass is still
        // reported as failed.
        failures.firstOrNull()?.let { throw it }
    }

    /**
     * At most four playlist reads run at once.
     */
    private const val PARALLEL = 4

    /**
     * Six hours, which is 21_600_000 ms.
     */
    private const val EVERY_MS = 6 * 60 * 60_000L
    private const val MIN_GAP_MS = 60_000L
    private const val TAG = "YouTubeImport"

    /**
     * Live source: the account comes from AccountStore, and the reads from MusicRepository.
     */
    private object Music : YouTubeLibrarySource {
        override fun account(): String? =
            AccountStore.account.value?.email?.takeIf { it.isNotBlank() }?.takeIf { AccountStore.signedIn.value }
        override suspend fun playlists() = MusicRepository.libraryPlaylists(strict = true)
        override suspend fun songs(youtubeId: String) = MusicRepository.remotePlaylist(youtubeId).songs
        override suspend fun liked() = MusicRepository.accountLikedSongs()
    }
}
