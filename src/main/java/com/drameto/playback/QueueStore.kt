/*
 * Keeps two resumable playback places, this phone's own and the one received through the account,
 * each held in memory and in a JSON file under the app's files directory. init must run first: it
 * binds both files and loads them, and until then save does nothing and load yields null. save
 * trims, stamps and writes the local queue and bumps moments when the place moved on.
 * applyFromSync keeps only newer account copies and publishes them through fromAccount. newest and
 * takesOver choose between the two by savedAt, and forAccount cuts the winner down to a window for
 * sharing.
 */
package com.drameto.playback

import android.content.Context
import com.drameto.data.history.PlaySource
import com.drameto.data.library.SongRef
import com.drameto.data.model.QueueTier
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import kotlin.jvm.Volatile
import kotlin.math.abs

/**
 * Remembers the queue, the position in it and the shuffle and repeat settings so
 * playback can resume later, and keeps the copy received from the account apart
 * from this phone's own. Locally up to [MAX_SONGS] songs are stored; the account
 * gets a window around the current song (see [trimmed]).
 */
object QueueStore {

    /**
     * A saved place to resume. [index] is the playing song and [positionMs] the
     * position in it. [source] names what started the queue.
     *
     * [tiers] remembers which tier each song came from.
     *
     * [savedAt] is when this save happened (epoch ms); 0 when it carries no stamp.
     * [sources] runs parallel to [songs]: what started each song.
     */
    @Serializable
    data class Saved(
        // The queue's songs; [save] keeps at most [MAX_SONGS] of them.
        val songs: List<SongRef>,
        val index: Int,
        val positionMs: Long,
        val source: String? = null,
        val tiers: List<QueueTier>? = null,
        val shuffle: Boolean = false,
        val repeat: Int = 0,
        val savedAt: Long = 0L,
        val sources: List<PlaySource?>? = null,
    ) {
        /**
         * Fills in the playing song's length from [ms] when the song has none yet;
         * a known duration is never touched.
         */
        fun withCurrentLength(ms: Long): Saved {
            val song = songs.getOrNull(index) ?: return this
            // Zero or negative lengths are ignored, as is any song that already shows a duration
            // text.
            if (ms <= 0L || !song.durationText.isNullOrBlank()) return this
            val sec = ms / 1000
            // Whole seconds are kept and the rest dropped: 3_725_000 ms gives 3725 s, shown as
            // 1:02:05, while 185_000 ms stays under an hour and gives 3:05.
            val fmt = if (sec >= 3600) "%d:%02d:%02d".format(sec / 3600, sec / 60 % 60, sec % 60)
            else "%d:%02d".format(sec / 60, sec % 60)
            // Only the playing entry is replaced, and in a copy, so the receiver's song list is
            // left as it was.
            val fixed = songs.toMutableList()
            fixed[index] = song.copy(durationText = fmt)
            return copy(songs = fixed)
        }
    }

    /**
     * Fields a stored file carries but Saved lacks are skipped instead of failing the whole
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private var file: File? = null
    private var accountFile: File? = null
    @Volatile
    private var local: Saved? = null
    /**
     * Holds the account copy: applyFromSync replaces it only with a newer queue, while init and
     * wipeForSignOut set it outright.
     */
    private val _fromAccount = MutableStateFlow<Saved?>(null)
    val fromAccount: StateFlow<Saved?> = _fromAccount

    /** How many songs (and tiers and sources) [save] keeps. */
    private const val MAX_SONGS = 200

    /** How far apart two positions may be for [samePlace] to still call them the same. */
    private const val SAME_POSITION_MS = 2000L

    /** Counts the moments the place moved on; bumped by [settle]. */
    private val _moments = MutableStateFlow(0L)
    val moments: StateFlow<Long> = _moments

    /** Marks that the place moved on. */
    fun settle() {
        // Collectors of moments see a new value on every call, so each change of place can be
        // reacted to.
        _moments.value = _moments.value + 1
    }

    /**
     * True when both are the same queue at the same index with the same shuffle and
     * repeat, and their positions lie within [SAME_POSITION_MS] of each other.
     */
    fun samePlace(a: Saved?, b: Saved?): Boolean =
        a != null && b != null &&
            a.index == b.index &&
            a.shuffle == b.shuffle &&
            a.repeat == b.repeat &&
            abs(a.positionMs - b.positionMs) <= SAME_POSITION_MS &&
            a.songs.map { it.videoId } == b.songs.map { it.videoId }

    /** True unless [b] keeps [a]'s queue, index, shuffle and repeat; the position
     *  doesn't count. */
    private fun movedOn(a: Saved?, b: Saved): Boolean =
        a == null ||
            a.index != b.index ||
            a.shuffle != b.shuffle ||
            a.repeat != b.repeat ||
            a.songs.map { it.videoId } != b.songs.map { it.videoId }

    /**
     * Calling it again rereads both files and overwrites whatever is held in memory.
     */
    fun init(context: Context) {
        file = File(context.filesDir, "queue.json")
        accountFile = File(context.filesDir, "queue-account.json")
        // A missing, unreadable or empty file leaves that side null.
        local = read(file)
        _fromAccount.value = read(accountFile)
    }

    private fun read(f: File?): Saved? {
        val target = f?.takeIf { it.exists() } ?: return null
        // Any read or decode failure becomes null, and a queue with no songs counts as no queue at
        // all.
        return runCatching { json.decodeFromString(Saved.serializer(), target.readSealedText()) }
            .getOrNull()?.takeIf { it.songs.isNotEmpty() }
    }

    private fun write(f: File, saved: Saved): Result<Unit> = runCatching {
        // The text goes to a sibling .tmp file first, so the target is only replaced after the
        // whole text is written.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeSealedText(json.encodeToString(Saved.serializer(), saved))
        // If the rename over an existing file fails, the old file is removed and the rename tried
        // once more; any exception ends up in the returned Result.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    /** This phone's own saved queue. */
    fun load(): Saved? = local ?: read(file)

    /** The newer of this phone's queue and the account's, as [newer] decides. */
    fun newest(): Saved? = newer(load(), _fromAccount.value)

    /** Picks [b] when it [takesOver] [a], otherwise [a]; a null side loses to the
     *  other. */
    internal fun newer(a: Saved?, b: Saved?): Saved? = when {
        // Example: own savedAt 1000 and account savedAt 1000 give own, because takesOver needs the
        // remote to be strictly newer.
        a == null -> b
        b == null -> a
        takesOver(a, b) -> b
        else -> a
    }

    /** True when the currently playing item is a podcast episode. */
    fun onEpisode(saved: Saved?): Boolean =
        saved?.songs?.getOrNull(saved.index)?.videoId?.let { Podcasts.isEpisode(it) } == true

    /**
     * Whether [remote] should take over [own]: always when there's no own queue,
     * otherwise only when it's newer — and a playing episode yields only to another
     * episode.
     */
    fun takesOver(own: Saved?, remote: Saved): Boolean = when {
        own == null -> true
        // Equal stamps keep own, so a copy echoed back with the same savedAt never displaces it.
        remote.savedAt <= own.savedAt -> false
        // A playing episode doesn't yield to a queue that isn't on an episode.
        onEpisode(own) && !onEpisode(remote) -> false
        // Otherwise the newer one wins.
        else -> true
    }

    fun save(saved: Saved) {
        // Returns without storing anything until init has set file.
        val f = file ?: return
        // The window keeps the current song and up to SHARED_AFTER songs after it. Tiers and
        // sources are cut to the same count below so they stay parallel to songs.
        val lo = (saved.index + SHARED_AFTER - MAX_SONGS + 1).coerceIn(0, (saved.songs.size - MAX_SONGS).coerceAtLeast(0))
        val trimmed = saved.songs.drop(lo).take(MAX_SONGS)
        val latest = saved.copy(
            songs = trimmed,
            index = saved.index - lo,
            tiers = saved.tiers?.drop(lo)?.take(MAX_SONGS),
            sources = saved.sources?.drop(lo)?.take(MAX_SONGS),
            // Keep an existing stamp; otherwise stamp it now.
            savedAt = saved.savedAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
        )
        // The previous value is captured before replacing it so movedOn can compare the old place
        // with the new one.
        val before = local
        local = latest
        write(f, latest)
        // A position-only update while the same song plays does not bump moments; a new index,
        // queue, shuffle or repeat does.
        if (movedOn(before, latest)) settle()
    }

    /** The newest queue, cut down by [trimmed] for the account. */
    fun forAccount(): Saved? = newest()?.let { trimmed(it) }

    /**
     * The shareable shape of a saved queue: a window around the current song —
     * [SHARED_BEFORE] back, [SHARED_AFTER] forward, as much as actually exists.
     */
    internal fun trimmed(s: Saved): Saved {
        // Example: index 50 of 200 songs gives lo 30 and hi 130, so 100 songs remain and the index
        // becomes 20; index 5 of 40 songs gives lo 0 and hi 40, and the queue comes back
        // unchanged.
        // An index past the end, as older saves wrote, is taken as the last song.
        val at = s.index.coerceAtMost(s.songs.size - 1)
        val lo = (at - SHARED_BEFORE).coerceAtLeast(0)
        val hi = (at + SHARED_AFTER).coerceAtMost(s.songs.size)
        if (lo == 0 && hi == s.songs.size) return s
        // Tier and source lists shorter than songs are clamped to their own size, so a 10-entry
        // tiers list with lo 30 becomes empty instead of throwing.
        return s.copy(
            songs = s.songs.subList(lo, hi),
            index = at - lo,
            tiers = s.tiers?.let { t -> t.subList(lo.coerceAtMost(t.size), hi.coerceAtMost(t.size)) },
            sources = s.sources?.let { t -> t.subList(lo.coerceAtMost(t.size), hi.coerceAtMost(t.size)) },
        )
    }

    /** Songs kept before the current one when shared. */
    private const val SHARED_BEFORE = 20

    /** Songs kept after the current one when shared. */
    private const val SHARED_AFTER = 80

    /** Takes a queue from another of your devices (via the account). Empty queues and
     *  ones not newer than the current account copy are ignored. Never writes to the
     *  local queue. */
    fun applyFromSync(saved: Saved) {
        // A missing account copy counts as stamp 0, so an incoming queue with savedAt 0 is never
        // accepted, and a tie with the stored copy is dropped too.
        if (saved.songs.isNotEmpty() && saved.savedAt > (_fromAccount.value?.savedAt ?: 0L)) {
            // Stored exactly as received.
            _fromAccount.value = saved
            // Before init has set accountFile nothing is written, though the in-memory copy is
            // still updated.
            accountFile?.let { write(it, saved) }
        }
    }

    /** Forgets both the local and the account queue, in memory and on disk. */
    fun wipeForSignOut() {
        local = null
        _fromAccount.value = null
        // Each delete runs on its own, so a failure on the first file still lets the second be
        // removed.
        runCatching { file?.delete() }
        runCatching { accountFile?.delete() }
    }
}
