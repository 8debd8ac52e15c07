/*
 * Keeps the device's listening history as one newest-first list of play records in memory,
 * persisted to app-private files, and feeds the music-only and podcast-only flows that screens
 * observe. Plays enter from local playback through record, updateListened and updateProgress, from
 * other devices as live rows, and from account sync through addFromSync; sync reads unsynced rows
 * and marks them synced by key. Every mutation replaces the list under a lock on the object, and
 * the setter re-derives both filtered flows. init must run first: before it the file handles are
 * null, so the clear, first-listen and progress markers are not saved.
 */
package com.drameto.data.history

import android.content.Context
import com.drameto.data.DebugLog
import com.drameto.data.SavedFile
import com.drameto.data.accountsync.PlayLog
import com.drameto.data.model.Song
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

/**
 * The plays / listening-history store. Each record is a played track, carrying how long it was
 * listened to — what the listening report and "Recently played" read.
 *
 * Backed by `history.json` in app-private storage (survives process death). Every mutation is
 * serialized on this object.
 */
@Suppress("TooManyFunctions")
object History : PlayLog {
    /** How many days of plays are kept. */
    const val KEEP_DAYS = 427

    /** [KEEP_DAYS] in milliseconds. */
    const val KEEP_MS = KEEP_DAYS * 86_400_000L

    // One Json for the History store, so `init`/`flush`/`importJson` share the same config.
    private val json = Json { ignoreUnknownKeys = true }

    /** The time source for [keptFrom]; tests replace it. */
    internal var clock: () -> Long = System::currentTimeMillis

    /**
     * Encodes and decodes the whole list at once, so history.json holds a single JSON array of
     * play records.
     */
    private val serializer = ListSerializer(PlayRecord.serializer())

    /**
     * SupervisorJob keeps one failed background write from cancelling the scope; the work runs on
     * the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** `history.json`. */
    private var file: File? = null

    // One list of every play; [all] derives the music-only and podcast-only views from it on each write.
    private val _records = MutableStateFlow<List<PlayRecord>>(emptyList())
    /**
     * Kept in step by the [all] setter; nothing else assigns these two flows.
     */
    private val _music = MutableStateFlow<List<PlayRecord>>(emptyList())
    private val _podcasts = MutableStateFlow<List<PlayRecord>>(emptyList())

    /** Listened plays of music only (no podcasts) — what Recently played reads. */
    val records: StateFlow<List<PlayRecord>> = _music.asStateFlow()

    /** Every listened play, songs + podcasts. */
    internal val everyPlay: StateFlow<List<PlayRecord>> = _records.asStateFlow()

    /** Listened plays that are podcasts, kept apart from music. */
    val podcastPlays: StateFlow<List<PlayRecord>> = _podcasts.asStateFlow()

    /**
     * Null until [init], so [flush] does nothing before then.
     */
    private var saved: SavedFile? = null
    /** `history-cleared.txt`: when the user last wiped their history. */
    private var clearFile: File? = null
    /** `history-first.txt`: when the oldest play we know of was made. */
    private var firstFile: File? = null

    // The first time we know of a play. Not derivable from the records: trimming drops the oldest ones.
    // Persisted, and it only moves earlier, except when history is cleared.
    @Volatile var firstListen: Long? = null
        private set

    /** Every play before this was cleared; persisted so a clear outlives the process. */
    @Volatile private var clearedBeforeMs: Long = 0L
    /**
     * Exposes the cutoff to the sync side; 0 means nothing has been cleared.
     */
    override val clearedBefore: Long get() = clearedBeforeMs

    /** The newest progress mark written, as (playedAt, listenedMs). */
    private var progress: Pair<Long, Long> = 0L to 0L

    /** `history-progress.txt`: how far the current play had run, in case the process dies before it ends. */
    private var progressFile: File? = null

    /** The oldest play time the store keeps: [KEEP_MS] before [now]. */
    fun keptFrom(now: Long = clock()) = now - KEEP_MS

    /** The single source of truth; every write replaces it and [records] / [podcastPlays] follow. */
    private var all: List<PlayRecord>
        get() = _records.value
        set(value) {
            _records.value = value
            // When no play is a podcast, the music flow gets the same list and the podcast flow
            // gets empty, which skips both filter passes.
            _music.value = if (value.any { it.podcast }) value.filterNot { it.podcast } else value
            _podcasts.value = if (value.any { it.podcast }) value.filter { it.podcast } else emptyList()
            // The next flush writes the new list.
            saved?.dirty = true
        }

    /**
     * Loads in a fixed order: records first, because the clear cutoff, the progress fold and the
     * trimming all act on the loaded list.
     */
    fun init(context: Context) {
        val f = File(context.filesDir, "history.json")
        file = f
        // Saved through [SavedFile]; [flush] writes it when dirty.
        val store = SavedFile(f, "History")
        saved = store
        // The second argument is what [SavedFile] is given as the fallback when the file cannot be
        // read, so a missing history.json starts as an empty list.
        all = store.readWith(emptyList()) { stream -> json.decodeFromStream(serializer, stream) }
        clearFile = File(context.filesDir, "history-cleared.txt")
        // A missing, unreadable or non-numeric file gives 0, meaning no clear is in effect.
        clearedBeforeMs = runCatching { readSealedText(clearFile!!).trim().toLong() }.getOrDefault(0L)
        firstFile = File(context.filesDir, "history-first.txt")
        // Here a missing or bad file leaves the value null, so the first listen is unknown until a
        // play is noted.
        firstListen =
            runCatching { readSealedText(firstFile!!).trim().toLong() }.getOrNull()
        // Fold in a progress mark left by a process that died mid-play.
        progressFile = File(context.filesDir, "history-progress.txt")
        // Runs before [dropOld] so a crashed play's time is raised before trimming checks it.
        foldProgress()
        dropOld()
        // Starts a background flush of the loaded, folded and trimmed list; [init] returns before
        // that write runs.
        scope.launch {
            store.flushIfDirtyWith { out -> json.encodeToStream(serializer, all, out) }
        }
    }

    fun flush() {
        // Same encoder as in [init]; callers use it to force a save, for example when the app goes
        // to the background.
        saved?.flushIfDirtyWith { out -> json.encodeToStream(serializer, all, out) }
    }
    /** Prepends a fresh PlayRecord for [song] at now and returns that time. */
    fun record(song: Song, listenedMs: Long, podcast: Boolean = false): Long {
        // The wall clock is used for the play's own time, while [keptFrom] below reads [clock].
        val now = System.currentTimeMillis()
        // A song with no play source is recorded as a plain song play.
        val src = song.playSource ?: PlaySource(PlaySource.Kind.SONG)
        val r = PlayRecord(
            videoId = song.videoId,
            title = song.title,
            artist = song.artist,
            thumbnailUrl = song.thumbnailUrl,
            durationText = song.durationText,
            albumName = song.albumName,
            playedAt = now,
            listenedMs = listenedMs,
            explicit = song.isExplicit,
            artistId = song.artistId,
            podcast = podcast,
            source = src,
        )
        synchronized(this) {
            // Prepending keeps the list newest first, which the lastOrNull-is-oldest checks here
            // and in [dropOld] and [applyClear] rely on.
            all = listOf(r) + all
            noteFirst(now)
            // Only walk the list with [dropOld] once the oldest play has fallen outside the kept window.
            val freshest = all.lastOrNull()?.playedAt ?: now
            if (freshest < keptFrom()) dropOld()
        }
        return now
    }

    /** Fix the real `listenedMs` on a previously-logged play once we know it. Only ever extends.
     *  Synchronized, so the read-modify-write can't interleave. */
    fun updateListened(playedAt: Long, listenedMs: Long) {
        // Account rows and live rows are never changed, and a smaller value is ignored. A play
        // logged at 30_000 ms and updated to 180_000 changes, but an update to 10_000 leaves it.
        synchronized(this) {
            all =
                all.map { r ->
                    if (r.playedAt == playedAt && !r.fromAccount && !r.live && listenedMs >= r.listenedMs)
                        // Clearing synced makes sync send the longer time again. Setting ended
                        // lets [unsynced] include the play without waiting five minutes.
                        r.copy(listenedMs = listenedMs, synced = false, ended = true)
                    else
                        r
                }
            // The play has ended normally, so its crash-recovery progress mark is no longer needed.
            if (progress.first == playedAt) progressFile?.delete()
        }
    }


    /** Remember the newest point this play has reached. Only the newest mark is kept, and only a mark
     *  that moves it forward is written. */
    fun updateProgress(playedAt: Long, listenedMs: Long) {
        // Does nothing until a progress file is set.
        synchronized(this) {
            val file = progressFile ?: return
            // For a mark of (1000, 60_000), a later (1000, 50_000) is skipped. A mark for a
            // different play, such as (2000, 0), replaces it even at zero.
            if (progress.first == playedAt && progress.second >= listenedMs) return
            progress = playedAt to listenedMs
            // Write failures are swallowed, but the in-memory mark has already advanced, so the
            // same mark is not written again.
            runCatching { writeSealedText(file, "$playedAt $listenedMs") }
        }
    }

    /** Use [file] as the progress file, folding in any mark it already holds. */
    internal fun useProgressFile(file: File?) {
        progressFile = file
        if (file != null) foldProgress()
    }

    /** Apply a progress mark left behind by a process that died mid-play to that play, then delete it. */
    private fun foldProgress() {
        val file = progressFile ?: return
        if (!file.isFile) return
        val (playedAt, listenedMs) =
            runCatching {
                // Expects the "playedAt listenedMs" text written by [updateProgress]. Any parse or
                // index failure returns early and leaves the file on disk.
                val parts = readSealedText(file).trim().split(' ')
                parts[0].toLong() to parts[1].toLong()
            }.getOrNull() ?: return
        // Only raises listenedMs. Unlike [updateListened], it does not check live and leaves
        // synced and ended as they were.
        if (all.any { it.playedAt == playedAt && !it.fromAccount && it.listenedMs < listenedMs })
            all = all.map { r ->
                if (r.playedAt == playedAt && !r.fromAccount && r.listenedMs < listenedMs) r.copy(listenedMs = listenedMs)
                else r
            }
        // Deleted whether or not a matching play was found, so a mark is applied at most once.
        file.delete()
    }

    /** Marks plays whose video [isEpisode] says is a podcast episode as podcasts, so they leave the
     *  music views. A no-op when nothing changes. */
    fun reclassifyPodcasts(isEpisode: (String) -> Boolean) = synchronized(this) {
        // The any check avoids rebuilding and reassigning the list when no play would change.
        if (all.any { !it.podcast && isEpisode(it.videoId) })
            all = all.map { r -> if (!r.podcast && isEpisode(r.videoId)) r.copy(podcast = true) else r }
    }

    /** Wipes every play before [now] and remembers the cutoff; see [applyClear]. */
    fun clearAll(now: Long = System.currentTimeMillis()) = applyClear(now)

    /** [clearAll] at now. */
    fun clear() = clearAll()

    // ── PlayLog ──────────────────────────────────────────────────────────
    /** This device's plays not yet synced to the account: not backfilled from it, not before the clear,
     *  inside the kept window, and either ended or older than five minutes. */
    override fun unsynced(now: Long): List<PlayRecord> =
        all.filter {
            // A play that has not ended must be older than five minutes. With now at 1_000_000, a
            // play at 600_000 qualifies, but one at 800_000 qualifies only once ended.
            !it.synced &&
                !it.fromAccount &&
                it.playedAt >= clearedBefore &&
                it.playedAt >= keptFrom(now) &&
                (it.ended || it.playedAt < now - 300_000L)
        }

    /** Marks the plays with these (videoId, playedAt) keys as synced, stamping [device] where none is
     *  set. Matching by key rather than position keeps a concurrent [updateListened] from shifting it. */
    override fun markSynced(keys: Set<Pair<String, Long>>, device: String) {
        synchronized(this) {
            // An empty key set returns before the list is rebuilt.
            if (keys.isEmpty()) return
            all = all.map { r ->
                if (!r.synced && !r.fromAccount && (r.videoId to r.playedAt) in keys)
                    // An existing device stamp is kept; only rows without one get [device].
                    r.copy(device = r.device ?: device, synced = true)
                else r
            }
        }
    }

    override fun unmarkSynced(keys: Set<Pair<String, Long>>) {
        synchronized(this) {
            if (keys.isEmpty()) return
            all = all.map { r ->
                if (r.synced && (r.videoId to r.playedAt) in keys) r.copy(synced = false) else r
            }
        }
    }

    /** Merge plays fetched from the account, skipping the cleared range, plays outside the kept window,
     *  backfilled rows and plays already known. The dedup key includes `device`, so different devices'
     *  plays of the same song at the same time are all kept. A fetched play replaces a live row for the
     *  same play. */
    override fun addFromSync(records: List<PlayRecord>) {
        synchronized(this) {
            // A null device becomes the empty string, so rows without a device dedup against each
            // other.
            fun syncKey(r: PlayRecord) = Triple(r.videoId, r.playedAt, r.device ?: "")
            // Live and non-live keys are kept apart, so a fetched play that matches a live row is
            // not dropped as already known.
            val liveKeys = all.filter { it.live }.mapTo(HashSet()) { syncKey(it) }
            val known = all.filterNot { it.live }.mapTo(HashSet()) { syncKey(it) }
            val keep = keptFrom()
            val fresh = records
                .filter { it.playedAt >= clearedBefore && it.playedAt >= keep && !it.fromAccount && known.add(syncKey(it)) }
                .map { it.copy(synced = true, ended = true, live = false) }
            // Runs before the empty check, though an empty batch gives null and notes nothing.
            fresh.minOfOrNull { it.playedAt }?.let(::noteFirst)
            if (fresh.isEmpty()) return
            // Live rows for plays that have now arrived from the account step aside for them.
            val freshKeys = fresh.mapTo(HashSet()) { syncKey(it) }
            val displacing = freshKeys.filterTo(HashSet()) { it in liveKeys }
            // Only live rows whose exact key arrived are removed; other live rows stay.
            val base = if (displacing.isEmpty()) all else all.filterNot { it.live && syncKey(it) in displacing }
            // Fetched plays can be older than local ones, so the merged list is re-sorted to
            // restore newest-first order.
            all = (base + fresh).sortedByDescending { it.playedAt }
        }
    }

    /** A play another device just reported. Kept as a live row until an account import brings the same
     *  play, which then replaces it. Ignored when it has no device, comes from the account, falls before
     *  the clear or outside the kept window, or is already here. */
    fun addLive(play: PlayRecord) {
        synchronized(this) {
            // A play with no device is ignored, since its key could not be told apart.
            val from = play.device ?: return
            if (
                play.fromAccount ||
                play.playedAt < clearedBefore ||
                play.playedAt < keptFrom() ||
                all.any { it.videoId == play.videoId && it.playedAt == play.playedAt && it.device == from }
            ) return
            // Marked synced so [unsynced] never sends it back. The live flag keeps it out of
            // [updateListened], [foldProgress]'s account check aside, and [ownLatest].
            val live = play.copy(synced = true, ended = false, live = true)
            all = (all + live).sortedByDescending { it.playedAt }
        }
    }

    /** This device's newest own play: not from the account, not live, and made by [self] or with no
     *  device recorded. */
    fun ownLatest(self: String): PlayRecord? =
        all.firstOrNull { !it.fromAccount && !it.live && (it.device == null || it.device == self) }

    /** Drops every play before [before] and remembers the cutoff so they stay gone. The cutoff only
     *  moves forward. [clearAll] is just this at now. */
    override fun applyClear(before: Long) {
        synchronized(this) {
            // If the cutoff is already 5000, applyClear(4000) and applyClear(5000) do nothing.
            if (before <= clearedBefore) return
            clearedBeforeMs = before
            clearFile?.let {
                // If the save fails, it is logged and the cutoff still holds in memory for this
                // process.
                runCatching { writeSealedText(it, before.toString()) }
                    .onFailure { DebugLog.w("History", "Couldn't save the clear", it) }
            }
            all = all.filter { it.playedAt >= before }
            // A clear can remove the first listen too, so it is recomputed from what remains.
            firstListen = null
            firstFile?.delete()
            // The list is newest first, so the last element is the oldest remaining play and
            // becomes the new first listen.
            all.lastOrNull()?.let { noteFirst(it.playedAt) }
        }
    }

    /** Drops plays older than [keptFrom], noting the oldest play first. */
    private fun dropOld() = synchronized(this) {
        // The oldest play is noted before trimming, so [firstListen] still reflects plays the trim
        // is about to remove.
        all.lastOrNull()?.let { noteFirst(it.playedAt) }
        val from = keptFrom()
        // Only the oldest element is checked; if it is inside the window, nothing is filtered.
        all.lastOrNull()?.let { if (it.playedAt < from) all = all.filter { r -> r.playedAt >= from } }
    }

    /** Moves [firstListen] back to [at] if that is earlier, saving it best-effort. */
    private fun noteFirst(at: Long) {
        // If firstListen is 100, noteFirst(50) moves it to 50 and noteFirst(200) leaves it.
        if (firstListen != null && firstListen!! <= at) return
        firstListen = at
        firstFile?.let { f -> runCatching { writeSealedText(f, at.toString()) } }
    }

    /** Sign-out: wipes every play along with the clear and first-listen markers. Returns whether the
     *  first-listen file was deleted, or null when there is none. */
    fun wipeForSignOut(): Boolean? = synchronized(this) {
        // The progress file and the in-memory progress mark are not touched here.
        all = emptyList()
        clearedBeforeMs = 0L
        clearFile?.delete()
        firstListen = null
        firstFile?.delete()
    }

    /** Test-only: forget everything, as a fresh process would. */
    internal fun resetForTest() = synchronized(this) {
        all = emptyList()
        clearedBeforeMs = 0L
        firstListen = null
        progress = 0L to 0L
        progressFile = null
        // With the clock returning KEEP_MS, keptFrom() is 0, so no play at a non-negative time is
        // trimmed.
        clock = { KEEP_MS }
    }

    /** "Recently played": the tracks of [list], de-duplicated by song, capped [limit]. */
    fun recents(
        list: List<PlayRecord>,
        limit: Int = 40,
    ): List<Song> = list.distinctBy { it.videoId }.take(limit).map { it.toSong() }

    // ── Replay (Wrapped) ─────────────────────────────────────────────────
    /** Summarizes the music plays of [list] made since [sinceMs]: counts, listening time, top songs,
     *  artists and albums, time by hour and weekday, active days and the biggest day. */
    fun replay(list: List<PlayRecord>, sinceMs: Long): ReplaySummary {
        // Listening-time totals, by hour and by weekday, use every music play in the window.
        // Counts, tops and active days use only the plays Wrapped.counts accepts.
        val window = list.filter { it.playedAt >= sinceMs && !it.podcast }
        val played = window.filter { Wrapped.counts(it) }
        // Artist keys are built from the whole list, not just the window.
        val artists = Wrapped.Artists(list)
        val cal = Calendar.getInstance()
        // Listening time per local day, keyed by that day's midnight.
        val byDay =
            window
                .groupBy { r ->
                    cal.timeInMillis = r.playedAt
                    // Calendar.getInstance uses the device's default time zone, so the days are
                    // local days.
                    cal.set(Calendar.HOUR_OF_DAY, 0)
                    cal.set(Calendar.MINUTE, 0)
                    cal.set(Calendar.SECOND, 0)
                    cal.set(Calendar.MILLISECOND, 0)
                    cal.timeInMillis
                }
                .mapValues { (_, plays) -> plays.sumOf { Wrapped.listenedMs(it) } }
        // Indexed by the local hour of the play's start, 0 to 23; a play crossing an hour is
        // counted whole in its start hour.
        val hours = LongArray(24)
        window.forEach { r ->
            cal.timeInMillis = r.playedAt
            hours[cal.get(Calendar.HOUR_OF_DAY)] += Wrapped.listenedMs(r)
        }
        // Monday first.
        val days = LongArray(7)
        window.forEach { r ->
            cal.timeInMillis = r.playedAt
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so Monday (2) maps to 0 and Sunday
            // (1) to (1 + 5) % 7 = 6.
            days[(cal.get(Calendar.DAY_OF_WEEK) + 5) % 7] += Wrapped.listenedMs(r)
        }
        val activeDays =
            played.map { r ->
                cal.timeInMillis = r.playedAt
                // DAY_OF_YEAR never exceeds 366, so YEAR * 1000 + DAY_OF_YEAR gives each local day
                // a distinct number across years.
                cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
            }.distinct().size
        // The biggest day is null when the window is empty, because byDay then has no entries.
        return ReplaySummary(
            played.size,
            window.sumOf { Wrapped.listenedMs(it) },
            played.distinctBy { Wrapped.songKey(it) }.size,
            played.map { artists.key(it) }.filter { it.isNotBlank() }.distinct().size,
            played.mapNotNull { it.albumName?.trim()?.takeIf { a -> a.isNotBlank() } }.distinct().size,
            replayTop(
                played,
                { Wrapped.songKey(it) },
                { p -> p.first().title to p.first().artist },
                true,
            ),
            replayTop(
                played,
                { artists.key(it) },
                { p -> artists.name(p) to "" },
                true,
            ),
            replayTop(
                played,
                { it.albumName },
                { p -> (p.first().albumName ?: "") to p.first().artist },
                false,
            ),
            hours.toList(),
            days.toList(),
            activeDays,
            byDay.maxByOrNull { it.value }?.let { Pair(it.key, it.value) },
        )
    }

    /** Every play as JSON. */
    fun exportJson(): JsonElement = json.encodeToJsonElement(serializer, all)

    /** Replaces the store with plays read from JSON, newest first by [PlayRecord.playedAt], all marked
     *  unsynced, then drops those outside the kept window. */
    fun importJson(element: JsonElement) {
        // A decode failure throws here, before [all] is assigned, so the store is left as it was.
        val records = json.decodeFromJsonElement(serializer, element)
        // Marked unsynced so the next sync uploads the imported plays.
        synchronized(this) {
            all = records.map { it.copy(synced = false) }.sortedByDescending { it.playedAt }
            dropOld()
        }
    }

    /** Top entries of [played]: grouped by [group] (skipping blank groups), each with a display [title]
     *  pair, ordered by plays then listen time, both descending, and capped at 25. [songOf] attaches the
     *  first play's `Song` to each entry. */
    private fun replayTop(
        played: List<PlayRecord>,
        group: (PlayRecord) -> String?,
        title: (List<PlayRecord>) -> Pair<String, String>,
        songOf: Boolean,
    ): List<TopEntry> =
        played
            .groupBy { group(it)?.trim().orEmpty() }
            .filterKeys { it.isNotBlank() }
            .map { (key, items) ->
                val (names, second) = title(items)
                // The thumbnail and the attached song come from the first play in each group,
                // which depends on the order of [played].
                TopEntry(
                    key,
                    names,
                    second,
                    items.first().thumbnailUrl,
                    items.size,
                    items.sumOf { Wrapped.listenedMs(it) },
                    if (songOf) items.first().toSong() else null,
                )
            }
            .sortedWith(compareByDescending<TopEntry> { it.plays }.thenByDescending { it.listenedMs })
            .take(25)
}
