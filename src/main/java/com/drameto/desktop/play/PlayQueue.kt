/*
 * A single process-wide play queue of entries tagged user, context or autoplay, published as
 * StateFlows for the UI and player to observe. Every write goes through queueList so that songs
 * always mirrors entries, and index points into that same list, with -1 meaning nothing is
 * current. Mutations hold the object's lock, and smart-shuffle recommendations are fetched on a
 * background scope and merged back through the locked mixIn only if the queue's generation and
 * shuffle flag still match. Shuffling records the uid order of the contextual tail so that turning
 * shuffle off can restore it, and keepAside/bringBack stash and revive one whole queue.
 */
package com.drameto.desktop.play

import com.drameto.data.history.PlaySource
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.QueueTier
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.Player
import com.drameto.playback.QueueTimeline
import com.drameto.playback.SmartShuffle
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The play queue: entries with stable [QueueEntry.uid]s in user, context and autoplay tiers.
 *  Mutations are @Synchronized and compute from the flow values, since smart-shuffle merges
 *  arrive from a background coroutine. */
object PlayQueue {
    private val _entries = MutableStateFlow<List<QueueEntry>>(emptyList())
    val entries: StateFlow<List<QueueEntry>> = _entries.asStateFlow()
    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()
    /**
     * The index starts at -1 for an empty queue. Code that reads index + 1 or take(index + 1)
     * relies on this value to cover the whole list.
     */
    private val _index = MutableStateFlow(-1)
    val index: StateFlow<Int> = _index.asStateFlow()
    private val _context = MutableStateFlow<PlayContext?>(null)
    val context: StateFlow<PlayContext?> = _context.asStateFlow()
    private val _shuffle = MutableStateFlow(false)
    val shuffle: StateFlow<Boolean> = _shuffle.asStateFlow()
    private val _repeat = MutableStateFlow(Player.Repeat.OFF)
    val repeat: StateFlow<Player.Repeat> = _repeat.asStateFlow()

    /** The entries, kept in step with [songs] on every write. */
    private var queueList: List<QueueEntry>
        get() = _entries.value
        set(v) {
            // Entries are written before the derived song list, so each write publishes two values
            // one after the other.
            _entries.value = v
            _songs.value = v.map { it.song }
        }

    /**
     * This is null when the index is -1 or past the end, because getOrNull returns null outside
     * the list.
     */
    val current: QueueEntry? get() = _entries.value.getOrNull(_index.value)

    /**
     * Uids only ever grow and are never reused. The counter is not guarded by itself: every caller
     * of entry is a locked method or runs under one.
     */
    private var nextUid = 1L
    private fun entry(song: Song, tier: QueueTier, source: PlaySource? = null) =
        QueueEntry(song, tier, nextUid++, source)
    /**
     * QueueTimeline works on the bare tier sequence plus indices, and callers map the returned
     * indices back onto the entry list.
     */
    private fun tiers(list: List<QueueEntry>) = list.map { it.tier }

    /** Uids of the contextual entries ahead, in their order before shuffling; null when there
     *  is nothing to restore. */
    private var unshuffled: List<Long>? = null

    /** Bumped whenever the queue is replaced (play, room, bring-back, restore), so late
     *  autoplay appends and smart picks can tell they belong to an older queue. */
    @Volatile
    var generation = 0L
        private set

    /**
     * This also drops the kept queue and restores repeat, so afterwards nothing remains of earlier
     * state except the uid counter and generation.
     */
    @Synchronized
    internal fun reset() {
        kept = null
        queueList = emptyList()
        _index.value = -1
        _context.value = null
        _shuffle.value = false
        _repeat.value = Player.Repeat.OFF
        unshuffled = null
    }

    /** Start a context: the played songs become contextual entries. Upcoming manual adds are
     *  carried over as the same entries (same uid), placed right after the start song, and the
     *  shuffle below can't reorder them (it only touches contextual entries). */
    @Synchronized
    fun play(songs: List<Song>, start: Int, context: PlayContext?) {
        if (songs.isEmpty()) return
        // The generation is bumped before any work, so autoplay or smart picks requested for the
        // previous queue are rejected when they arrive.
        generation++
        val at = start.coerceIn(songs.indices)
        val list = _entries.value
        // These are the not-yet-played manual adds of the old queue, copied as the same entry
        // objects so their uids survive.
        val added = QueueTimeline.upcomingUser(tiers(list), _index.value).map(list::get)
        val source = context?.toPlaySource()
        val fresh = songs.map { entry(it, QueueTier.CONTEXT, source) }
        // With songs A,B,C,D, start 1 and upcoming adds U1,U2, the queue becomes A,B,U1,U2,C,D
        // with the index at 1. A start of 10 would coerce to 3, giving A,B,C,D,U1,U2.
        queueList = fresh.take(at + 1) + added + fresh.drop(at + 1)
        _index.value = at
        _context.value = context
        unshuffled = null
        // Shuffle is a mode, not a one-shot: a new context is shuffled as well.
        if (_shuffle.value) shuffleAhead()
    }

    /** Swap the song of one entry in place: position, tier and the old song's queue tier stay. */
    @Synchronized
    fun replaceSong(uid: Long, song: Song) {
        // An unknown uid leaves the queue untouched, so no write is published.
        if (queueList.none { it.uid == uid }) return
        queueList = queueList.map { if (it.uid == uid) it.copy(song = song.copy(queueTier = it.song.queueTier)) else it }
    }

    /** The one queue set aside by [keepAside], if any. */
    @Volatile
    private var kept: Aside? = null

    /** A set-aside queue: enough to resume it where it was. */
    class Aside(
        val entries: List<QueueEntry>,
        val index: Int,
        val context: PlayContext?,
        val shuffle: Boolean,
        val unshuffled: List<Long>?,
        val positionMs: Long,
    )

    val aside: List<QueueEntry>? get() = kept?.entries

    /** Set the whole queue aside. No-op when one is already kept. [positionMs] is the
     *  playback position to resume at. */
    @Synchronized
    fun keepAside(positionMs: Long) {
        // The first stash wins: a second call cannot overwrite the saved position or entries.
        if (kept != null) return
        kept = Aside(_entries.value, _index.value, _context.value, _shuffle.value, unshuffled, positionMs)
    }

    /** Bring the kept queue back as one whole move — entries, index, context, shuffle and the
     *  remembered order at once — and return it, or null when nothing is kept. */
    @Synchronized
    fun bringBack(): Aside? {
        // Clearing kept before restoring lets keepAside store a fresh queue afterwards. Repeat is
        // left as it is, because Aside does not hold it.
        val a = kept ?: return null
        kept = null
        generation++
        queueList = a.entries
        _index.value = a.index
        _context.value = a.context
        _shuffle.value = a.shuffle
        unshuffled = a.unshuffled
        return a
    }

    /** Swap the queue for a room with no context. Shuffle and the remembered order stand down. */
    @Synchronized
    fun playRoom(songs: List<Song>, start: Int) {
        if (songs.isEmpty()) return
        generation++
        queueList = songs.map { entry(it, QueueTier.CONTEXT) }
        _index.value = start.coerceIn(songs.indices)
        _context.value = null
        _shuffle.value = false
        unshuffled = null
    }

    /** Keep everything up to the current song and replace the rest with [songs] as
     *  contextual entries. */
    @Synchronized
    fun replaceUpcoming(songs: List<Song>) {
        // With an index of -1 nothing is kept and the whole queue is replaced. The generation is
        // not bumped, so pending autoplay for this queue still lands.
        val list = _entries.value.take(_index.value + 1)
        queueList = list + songs.map { entry(it, QueueTier.CONTEXT) }
    }

    /** Queue [songs] as user entries to play next. */
    @Synchronized
    fun playNext(songs: List<Song>) = insert(songs, true)

    /** Queue [songs] as user entries after those already queued. */
    @Synchronized
    fun addToQueue(songs: List<Song>) = insert(songs, false)

    /**
     * This is only reached through playNext and addToQueue, which already hold the lock. On an
     * empty queue it starts a context-less play at the first song instead.
     */
    private fun insert(songs: List<Song>, next: Boolean) {
        if (songs.isEmpty()) return
        val list = _entries.value
        if (list.isEmpty()) {
            play(songs, 0, null)
            return
        }
        // The next flag lets QueueTimeline choose between directly after the current song and
        // after the manual adds already waiting.
        val at = QueueTimeline.userInsertIndex(tiers(list), _index.value, next)
        queueList = list.take(at) + songs.map { entry(it, QueueTier.USER) } + list.drop(at)
    }

    /** Make the entry with [uid] the current one, reordering the queue when the timeline asks. */
    @Synchronized
    fun jumpTo(uid: Long) {
        val list = _entries.value
        val target = list.indexOfFirst { it.uid == uid }
        if (target < 0) return
        // A null result means a plain jump within the current order. Otherwise order lists old
        // indices in their new sequence, and target is the jumped-to entry's new position.
        val jump = QueueTimeline.jump(tiers(list), _index.value, target)
        if (jump == null) {
            _index.value = target
            return
        }
        val ordered = jump.order.map(list::get).toMutableList()
        if (jump.promote) {
            // The jumped-to entry becomes contextual and the queue goes on as radio.
            ordered[jump.target] = ordered[jump.target].copy(tier = QueueTier.CONTEXT)
            // Promotion switches the context to radio and forgets the pre-shuffle order, since the
            // old context no longer describes the tail.
            _context.value = PlayContext("Radio", null, PlayContext.Kind.RADIO)
            unshuffled = null
        }
        queueList = ordered
        _index.value = jump.target
    }

    /** Remove any entry but the current song. The uid also leaves [unshuffled], or turning
     *  shuffle off would look for it again. */
    @Synchronized
    fun remove(uid: Long) {
        val list = _entries.value
        val i = list.indexOfFirst { it.uid == uid }
        // An unknown uid or the current song is ignored.
        if (i < 0 || i == _index.value) return
        queueList = list.filterIndexed { j, _ -> j != i }
        // If the removed entry was behind the current song, the index shifts down: with the index
        // at 3, removing position 1 leaves the index at 2.
        if (i < _index.value) _index.value = _index.value - 1
        unshuffled = unshuffled?.let { it - uid }
    }

    /** Drag-to-reorder: move [uid] just before [before], or to the end when [before] is null or
     *  not ahead of the current song. Only entries after the current song can move. */
    @Synchronized
    fun move(uid: Long, before: Long?) {
        val list = _entries.value.toMutableList()
        val from = list.indexOfFirst { it.uid == uid }
        // This also rejects an unknown uid, since indexOfFirst gives -1, which is never above the
        // index.
        if (from <= _index.value) return
        val moving = list.removeAt(from)
        // The target is looked up after removal. With the index at 0 and A,B,C,D, moving D before
        // B yields A,D,B,C. A before uid that is missing or not ahead sends the entry to the end.
        val to = if (before != null) list.indexOfFirst { it.uid == before }
            .let { if (it > _index.value) it else list.size }
        else list.size
        list.add(to, moving)
        queueList = list
    }

    /** Drop the upcoming songs that were added to the queue manually. */
    @Synchronized
    fun clearAdded() {
        val list = _entries.value
        val drop = QueueTimeline.upcomingUser(tiers(list), _index.value).toSet()
        // Only entries after the current song are dropped, so the index stays valid unchanged.
        queueList = list.filterIndexed { i, _ -> i !in drop }
    }

    /** Advance. When the track ended on its own ([auto]) under repeat-one, stay on the same
     *  song. At the end with repeat on, start over from the entries that weren't played user
     *  adds, without autoplay entries. Returns true if something is now playing. */
    @Synchronized
    fun next(auto: Boolean = false): Boolean {
        val list = _entries.value
        if (list.isEmpty()) return false
        // Repeat-one holds only on automatic advance. A manual next falls through and advances,
        // wrapping at the end because ONE is not OFF.
        if (auto && _repeat.value == Player.Repeat.ONE) return true
        if (_index.value + 1 in list.indices) {
            _index.value = _index.value + 1
            return true
        }
        if (_repeat.value == Player.Repeat.OFF) return false
        val played = QueueTimeline.playedUser(tiers(list), _index.value).toSet()
        // This local kept shadows the set-aside field. Autoplay entries and played user adds are
        // left out of the restarted queue.
        val kept = list.filterIndexed { j, e -> j !in played && e.tier != QueueTier.AUTOPLAY }
        if (kept.isEmpty()) return false
        queueList = kept
        _index.value = 0
        return true
    }

    /** Go back a song within its first 3s; returns false past that or at the first song. */
    @Synchronized
    fun previous(positionMs: Long): Boolean {
        // An index of -1 or 0 both refuse, and so does any position past 3000 ms.
        if (positionMs > 3_000 || _index.value <= 0) return false
        _index.value = _index.value - 1
        return true
    }

    /** Play [songs] shuffled, led by a random track. */
    @Synchronized
    fun playShuffled(songs: List<Song>, context: PlayContext?, random: Random = Random.Default) {
        if (songs.isEmpty()) return
        // The random source only picks the leading track; the order of the rest comes from
        // shuffleAhead.
        val start = random.nextInt(songs.size)
        // Set the flag directly so play() does the shuffling of the fresh queue.
        if (!_shuffle.value) _shuffle.value = true
        play(songs.drop(start) + songs.take(start), 0, context)
        if (AppSettings.playback.value.smartShuffle) findSmartPicks()
    }

    /** Flip shuffle. On: keep the current song, shuffle the contextual tail. Off: drop the
     *  smart-shuffle songs ahead and restore the pre-shuffle order of that tail (manual adds
     *  keep their places either way). Re-asserting the current value is a no-op. */
    @Synchronized
    fun setShuffle(on: Boolean) {
        // Turning shuffle on begins a fresh smart-pick fetch only when the setting allows it.
        // Turning it off always cancels a pending one inside unshuffle.
        if (on == _shuffle.value) return
        _shuffle.value = on
        if (on) {
            shuffleAhead()
            if (AppSettings.playback.value.smartShuffle) findSmartPicks()
        } else unshuffle()
    }

    /** Shuffle only ever touches contextual songs past the current one: manually added tracks
     *  keep their places, and the order contextual songs will come back to is remembered so
     *  turning shuffle off restores it. */
    private fun shuffleAhead() {
        val list = _entries.value
        // With A current, then B, U(user), C, D, the contextual indices ahead are 1, 3 and 4.
        // Their entries are shuffled among those three slots while U stays at 2.
        val ahead = (_index.value + 1 until list.size).filter { list[it].tier == QueueTier.CONTEXT }
        unshuffled = ahead.map { list[it].uid }
        val mixed = ahead.map(list::get).shuffled()
        val out = list.toMutableList()
        ahead.forEachIndexed { k, i -> out[i] = mixed[k] }
        queueList = out
    }

    /** Drop the smart-shuffle songs ahead, then put the remembered contextual entries back in
     *  their remembered order, into the slots they hold now. */
    private fun unshuffle() {
        // Smart-shuffle songs ahead are removed first, so the slots that are refilled afterwards
        // hold only remembered entries.
        smartJob?.cancel() // don't mix into a listening that's already been unshuffled
        val at = _index.value
        queueList = _entries.value.filterIndexed { i, e ->
            !(i > at && e.song.smartShuffle)
        }
        val order = unshuffled ?: return
        unshuffled = null
        // Match by uid, not position: refill only the slots that still hold remembered entries.
        val list = _entries.value
        // Slots are taken by uid membership, so entries removed, moved or added since shuffling do
        // not break the match.
        val slots = (_index.value + 1 until list.size)
            .filter { list[it].tier == QueueTier.CONTEXT && list[it].uid in order }
        val byUid = slots.associate { list[it].uid to list[it] }
        // Uids are unique and every slot holds a uid from order, so back has exactly one entry per
        // slot.
        val back = order.mapNotNull(byUid::get)
        val out = list.toMutableList()
        slots.forEachIndexed { k, i -> out[i] = back[k] }
        queueList = out
    }

    @Synchronized fun cycleRepeat() { _repeat.value = _repeat.value.next() }

    /** Append [songs] as autoplay entries, unless the queue was replaced since [forGeneration]. */
    @Synchronized
    fun appendAutoplay(songs: List<Song>, forGeneration: Long = generation) {
        // Called without forGeneration, the default reads the current generation, so the guard
        // only matters when a caller passes the generation it captured earlier.
        if (songs.isEmpty() || _entries.value.isEmpty()) return
        if (forGeneration != generation) return
        // Autoplay entries inherit the play source of the last contextual entry, or none when
        // there is no contextual entry.
        val listSource = _entries.value.lastOrNull { it.tier == QueueTier.CONTEXT }?.source
        queueList = _entries.value + songs.map { entry(it, QueueTier.AUTOPLAY, listSource) }
    }

    /** Drop the autoplay entries after the current song. */
    @Synchronized
    fun dropAutoplay() {
        val list = _entries.value
        queueList = list.filterIndexed { i, e -> !(i > _index.value && e.tier == QueueTier.AUTOPLAY) }
    }

    /** "Not interested": remove every queued copy of the video, played ones too. The current
     *  song stays. */
    @Synchronized
    fun notInterested(videoId: String) {
        val list = _entries.value
        val index = _index.value
        var removedBefore = 0
        // With the index at 4 and matching copies at 1, 2 and 6, three entries are dropped and the
        // index becomes 2.
        val kept = list.filterIndexed { i, e ->
            val drop = i != index && e.song.videoId == videoId
            if (drop && i < index) removedBefore++
            !drop
        }
        queueList = kept
        _index.value = index - removedBefore
    }

    /** The upcoming entries after the current song, grouped: user adds, then context, then
     *  autoplay. */
    fun upNext(): Triple<List<QueueEntry>, List<QueueEntry>, List<QueueEntry>> {
        // This is unlocked and reads two flows separately. An index of -1 treats the whole queue
        // as upcoming.
        val ahead = _entries.value.drop(_index.value + 1)
        val user = ahead.filter { it.tier == QueueTier.USER }
        val context = ahead.filter { it.tier == QueueTier.CONTEXT }
        val autoplay = ahead.filter { it.tier == QueueTier.AUTOPLAY }
        return Triple(user, context, autoplay)
    }

    /** Adopt persisted state wholesale. Each song's play source moves onto its entry; missing
     *  tiers default to contextual. */
    @Synchronized
    internal fun restore(
        songs: List<Song>, tiers: List<QueueTier>?, at: Int, shuffle: Boolean, repeat: Player.Repeat,
    ) {
        generation++
        queueList = songs.mapIndexed { i, s ->
            entry(s.copy(playSource = null), tiers?.getOrNull(i) ?: QueueTier.CONTEXT, s.playSource)
        }
        // The position is taken as given, without coercion into the list.
        _index.value = at
        _context.value = null
        _shuffle.value = shuffle
        _repeat.value = repeat
        // The persisted order is final; there is no pre-shuffle order to return to.
        unshuffled = null
    }

    /** Set the queue, position and context without bumping [generation]. */
    @Synchronized
    internal fun cue(songs: List<Song>, at: Int, context: PlayContext? = null) {
        // This leaves shuffle, repeat and the remembered order untouched, and skips the generation
        // bump, so pending autoplay and smart picks still apply.
        queueList = songs.map { entry(it, QueueTier.CONTEXT, context?.toPlaySource()) }
        _index.value = at
        _context.value = context
    }

    // --- Smart Shuffle ---------------------------------------------------------------------

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Replaceable so tests can drive the merge without fetching recommendations. */
    internal var smartPicks: suspend (List<Song>, Long) -> List<Song> =
        { seeds, seed -> SmartShuffle.recommendationsFor(seeds, seed) }

    /**
     * The production fetcher is captured at initialisation so resetForTests can put it back after
     * a test swaps it.
     */
    private val defaultSmartPicks = smartPicks

    /** The running recommendations fetch, if any. */
    private var smartJob: Job? = null

    internal fun resetForTests() {
        smartPicks = defaultSmartPicks
        smartJob?.cancel()
    }

    /** Fetch recommendations for the contextual songs in the background and merge them in.
     *  No-op when there are no contextual songs; a newer call cancels the previous fetch. */
    private fun findSmartPicks() {
        // The seeds are every contextual song in the queue, played ones included, not just those
        // ahead.
        val list = _entries.value.filter { it.tier == QueueTier.CONTEXT }.map { it.song }
        if (list.isEmpty()) return
        val asked = generation
        val seed = System.nanoTime()
        smartJob?.cancel()
        smartJob = scope.launch {
            // A failed fetch becomes an empty list. It is still passed to mixIn with the
            // generation captured before launch.
            val found = runCatching { smartPicks(list, seed) }.getOrElse { emptyList() }
            mixIn(found, asked)
        }
    }

    /** Put one pick after every fourth contextual song ahead. Runs under the queue lock, so it
     *  reads the queue as it is when the fetch returns. */
    @Synchronized
    private fun mixIn(recommendations: List<Song>, asked: Long) {
        // Only the queue that asked may have them, and only while shuffled.
        if (!_shuffle.value || asked != generation) return
        val list = _entries.value
        val at = _index.value
        val ahead = list.drop(at + 1)
        val context = ahead.filter { it.tier == QueueTier.CONTEXT }
        // SmartShuffle.picks is given the whole queue and the hidden library set along with the
        // raw recommendations.
        val picks = SmartShuffle.picks(list.map { it.song }, recommendations, LibraryStore.hidden.value)
        if (picks.isEmpty()) return
        val mixed = buildList {
            val source = context.firstNotNullOfOrNull { it.source }
            var next = 0
            context.forEachIndexed { i, e ->
                add(e)
                // With nine contextual entries ahead and three picks, picks go after the fourth
                // and eighth entries, and the third pick is unused.
                if ((i + 1) % 4 == 0 && next < picks.size) {
                    add(entry(picks[next++], QueueTier.CONTEXT, source))
                }
            }
        }
        val head = list.take(at + 1)
        val user = ahead.filter { it.tier == QueueTier.USER }
        val autoplay = ahead.filter { it.tier == QueueTier.AUTOPLAY }
        // The tail is regrouped by tier: user adds first, then the mixed contextual run, then
        // autoplay, whatever their interleaving was before.
        queueList = head + user + mixed + autoplay
    }
}
