/*
 * Keeps an autoplay tail on the shared play queue and feeds listening outcomes back into taste
 * learning. start() launches two collectors in the object's own scope: one removes auto-queued
 * songs when the setting turns off, the other watches the queue position and length and calls
 * extend() with paced retries. extend() runs under a mutex, fetches radios in parallel and filters
 * them against the queue, history, library and session set. It then appends a batch tagged with
 * the queue generation read before the fetch. heard() turns a finished auto-queued entry into a
 * learning signal through the swappable learner lambda.
 */
package com.drameto.desktop.play

import com.drameto.data.history.History
import com.drameto.data.isYouTubeId
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.QueueTier
import com.drameto.data.model.Song
import com.drameto.data.reco.Recommendations
import com.drameto.data.reco.TasteModel
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.Recommender
import com.drameto.playback.Autoplay
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Desktop autoplay: keeps the queue from running dry. Whenever the current position or the
 * queue changes and the unheard tail is short, it grows the queue from radios seeded by
 * queued songs (blended together), ranked through [TasteModel], de-repeated against recent
 * history with artists spread out, and - when the radios bring nothing fresh - fed from
 * the listening history.
 *
 * Autoplay songs are queued as [QueueTier.AUTOPLAY], and each one's outcome is reported
 * back to [TasteModel]. Only autoplay songs learn.
 */
object DesktopAutoplay {

    /** Background scope for the autoplay work. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Serialises [extend] so concurrent track-change nudges build one extension, not two overlapping ones. */
    private val lock = Mutex()

    /** The autoplay toggle, for button highlighting; backed by the playback settings. */
    val on: StateFlow<Boolean> = AppSettings.playback
        .map { it.autoplay }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, AppSettings.playback.value.autoplay)

    // The network + taste + learning dependencies, as lambdas so tests can substitute
    // deterministic stubs in place of the real data sources.
    internal var picks: suspend (Song) -> List<Song> = { Recommendations.after(it, AppSettings.playback.value.recommender).songs }
    /**
     * Taste is rebuilt from the current history and likes on every call, so rankings follow the
     * latest plays and likes without any cache to invalidate.
     */
    internal var rank: (List<Song>) -> List<Song> = { TasteModel.rank(it, taste()) }
    internal var learner: (Song, Boolean) -> Unit = { s, done -> TasteModel.learn(s, done, taste()) }

    /** Songs played this session, left out of autoplay when no-repeat-in-session is on. */
    private val session: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Turning autoplay on launches an extension at once instead of waiting for the next position
     * or queue change. Turning it off removes the auto-queued entries on the spot.
     */
    fun setOn(on: Boolean) {
        AppSettings.autoplay = on
        if (on) scope.launch { extend() } else PlayQueue.dropAutoplay()
    }

    /**
     * Liked ids are gathered into a HashSet so the taste model can check likes by membership.
     */
    private fun taste() = TasteModel.Taste(History.records.value, LibraryStore.liked.value.mapTo(HashSet()) { it.videoId })

    /**
     * Restores the same defaults as the field initialisers and empties the session set, so stubs
     * or played ids from one test don't leak into the next. Keep both places in step.
     */
    internal fun resetForTests() {
        picks = { Recommendations.after(it, AppSettings.playback.value.recommender).songs }
        rank = { TasteModel.rank(it, taste()) }
        learner = { s, done -> TasteModel.learn(s, done, taste()) }
        session.clear()
    }

    /**
     * Only resetForTests clears this set, and extend reads it only when no-repeat-in-session is
     * on.
     */
    fun playedThisSession(videoId: String) { session.add(videoId) }

    /** Drop auto-queued songs the moment autoplay is switched off in the settings. */
    fun watchSetting(scope: CoroutineScope) {
        scope.launch {
            AppSettings.playback.map { it.autoplay }.distinctUntilChanged().collect { enabled ->
                if (!enabled) PlayQueue.dropAutoplay()
            }
        }
    }

    /** Drop auto-queued songs the moment the mode turns off (see [watchSetting]), and keep the queue from running dry. */
    fun start() {
        watchSetting(scope)

        // Driven by the current position and the queue length together, so a change to
        // either one re-checks whether the tail needs topping up.
        scope.launch {
            // Only the index and the entry count re-trigger a check, so an edit that keeps both
            // unchanged starts no new round. collectLatest cancels a retry loop that is still
            // pausing or fetching when a new pair arrives.
            combine(PlayQueue.index, PlayQueue.entries) { idx, entries -> idx to entries.size }
                .distinctUntilChanged()
                .collectLatest {
                    // Pause before each attempt (see Autoplay.radioPause). An attempt that adds
                    // songs ends here, since the queue change triggers a new round anyway; one
                    // that adds nothing is retried while the tail is still short.
                    var round = 0
                    while (true) {
                        delay(Autoplay.radioPause(round))
                        // A thrown error counts as zero songs added, so it follows the same paced
                        // retry path as an empty batch.
                        val added = runCatching { extend() }.getOrDefault(0)
                        if (added > 0 || !needsMore()) break
                        round++
                    }
                }
        }
    }

    /** True when the remaining tail is short enough that more should be queued. */
    private fun needsMore(): Boolean {
        if (!AppSettings.playback.value.autoplay) return false
        val entries = PlayQueue.entries.value
        // The tail counts unheard songs after the current one; for example, 10 entries at index 7
        // leave 10 - 7 - 1 = 2.
        return Autoplay.shouldExtend(entries.size - PlayQueue.index.value - 1, entries.size)
    }

    /** Builds the next autoplay batch and appends it; returns how many songs were queued. */
    suspend fun extend(): Int = lock.withLock {
        // These checks repeat needsMore under the lock, because a caller that held the lock just
        // before may already have filled the tail.
        if (!AppSettings.playback.value.autoplay) return@withLock 0
        val entries = PlayQueue.entries.value
        if (!Autoplay.shouldExtend(entries.size - PlayQueue.index.value - 1, entries.size)) return@withLock 0

        val queue = entries.map { it.song }
        // Queue generation at fetch start: by append time the queue may have been rebuilt,
        // and then the result is dropped rather than appended to an unrelated queue.
        val generation = PlayQueue.generation
        // Only songs whose ids pass isYouTubeId can seed a radio, and with none of them nothing is
        // fetched.
        val seeds = Autoplay.seeds(queue) { isYouTubeId(it.videoId) }
        if (seeds.isEmpty()) return@withLock 0
        // One radio per seed, fetched in parallel; a seed whose fetch fails contributes nothing.
        val radios = coroutineScope {
            seeds.map { seed ->
                async {
                    try {
                        picks(seed)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so a cancel from collectLatest still stops the
                        // fetches, while any other failure becomes an empty radio.
                        throw e
                    } catch (e: Exception) {
                        emptyList()
                    }
                }
            }.awaitAll()
        }

        // Drop what's already queued, hidden by the user, disliked, recently heard, or -
        // when the user asked for it - already played this session.
        val hidden = LibraryStore.hidden.value
        // The recent set holds the ids of the RECENT latest plays, ordered by playedAt, regardless
        // of when they were queued.
        val recent = History.records.value.sortedByDescending { it.playedAt }
            .take(RECENT).mapTo(HashSet()) { it.videoId }
        // Autoplay may have been switched off, or the queue rebuilt, while the radios were fetched.
        if (!AppSettings.playback.value.autoplay || PlayQueue.generation != generation) return@withLock 0
        val queued = queue.mapTo(HashSet()) { it.videoId }
        val noRepeat = AppSettings.playback.value.noRepeatInSession
        val excluded: (Song) -> Boolean = { s ->
            hidden.hides(s) || LibraryStore.isDisliked(s.videoId) || s.videoId in recent ||
                (noRepeat && s.videoId in session)
        }
        // The radios are blended with the queue, songs already queued are dropped, and then the
        // excluded rule removes hidden, disliked, recent and session ids.
        val fresh = Autoplay.newTracks(queued, Autoplay.blend(radios, queue)).filterNot(excluded)
        // Spotify's own order is appended as-is; other recommenders are ranked by taste
        // and spread by artist.
        val picksList = if (fresh.isNotEmpty()) {
            // The Spotify branch skips both taste ranking and artist spreading.
            if (AppSettings.playback.value.recommender == Recommender.SPOTIFY) fresh
            else Autoplay.spreadArtists(rank(fresh))
        } else {
            // Nothing fresh from the radios: fall back to the listening history.
            Autoplay.fromHistory(History.records.value, queue) { s -> excluded(s) || s.videoId in queued }
        }
        // An empty batch returns 0, which makes start's loop pause and try again while the tail is
        // still short.
        if (picksList.isEmpty()) return@withLock 0

        PlayQueue.appendAutoplay(picksList, generation)
        // The returned count is what start's loop uses to stop retrying.
        return@withLock picksList.size
    }

    /**
     * Report a song's finished session as a taste signal. No-op unless the song was
     * auto-queued and at least some listening happened.
     */
    fun heard(entry: QueueEntry, heardMs: Long, lengthMs: Long) {
        // Entries the user queued, and entries never actually heard, teach nothing.
        if (entry.tier != QueueTier.AUTOPLAY || heardMs <= 0) return
        // Completion needs 60% of the length, capped at two minutes. A 180000 ms song needs 108000
        // ms, a 300000 ms song needs 120000 ms, and an unknown length of 0 never completes. A play
        // between 30 seconds and that mark is not learned.
        val completed = lengthMs > 0 && heardMs >= minOf(lengthMs * 6 / 10, 120_000L)
        // Only clear-cut outcomes teach: finished, or skipped within the first 30 seconds.
        if (completed || heardMs < 30_000L) learner(entry.song, completed)
    }

    /** How many of your most recent plays exclude a fresh radio batch from re-suggesting what you just heard. */
    const val RECENT = 50
}
