/*
 * Exposes the desktop's playback as a Connect device. A snapshot `StateFlow` is rebuilt from a
 * `Backend` whenever the backend's change flow emits. Commands from the phone are forwarded to the
 * backend, and each one ends with a synchronous refresh so the result shows without waiting for
 * the collector. `Real` wires the backend to `Player`, `PlayQueue`, `QueueMemory`, `Together` and
 * the episode state. Until `start` is called, the snapshot changes only when a command refreshes
 * it.
 */
package com.drameto.desktop.play

import androidx.compose.runtime.snapshotFlow

import com.drameto.data.connect.ConnectPlayer
import com.drameto.data.connect.EpisodeState
import com.drameto.data.connect.PlayerSnapshot
import com.drameto.data.connect.UpNext
import com.drameto.data.library.SongRef
import com.drameto.data.local.LocalMusic
import com.drameto.data.model.QueueTier
import com.drameto.data.model.Song
import com.drameto.data.podcasts.LiveEpisodes
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.settings.AppSettings
import com.drameto.data.together.Together
import com.drameto.desktop.Player
import com.drameto.desktop.local.DesktopLocalMusic
import com.drameto.desktop.ui.EpisodeVideo
import com.drameto.playback.QueueStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * The desktop player as a **Connect** device: it publishes snapshots of what
 * is playing and carries out the phone's commands. Everything desktop-specific
 * it acts through is behind [Backend], so the logic here can be tested with a
 * fake one.
 *
 * [busy] reports only the Together room, during which the phone cannot take
 * over this player.
 */
class DesktopConnectPlayer(
    private val backend: Backend,
) : ConnectPlayer {

    /**
     * The desktop's player, as Connect reads and drives it. [changes] emits
     * whenever anything Connect shows may have changed.
     */
    interface Backend {
        /**
         * Emitted values are ignored; each emission only triggers a full rebuild through `read`.
         */
        val changes: Flow<Any?>

        val playing: Boolean
        val queue: List<Song>
        val index: Int
        val volume: Double
        val shuffle: Boolean
        /**
         * Uses the same 0/1/2 encoding that `changeRepeat` takes.
         */
        val repeat: Int

        /**
         * The position is polled by `read` and `positionNow` rather than pushed through `changes`.
         */
        fun positionMs(): Long
        fun durationMs(): Long
        val inRoom: Boolean

        /** The quality of the stream playing, for the label Connect shows. */
        val quality: Player.Quality? get() = null
        /**
         * `canPlay` consults this only for ids that `LocalMusic` reports as local.
         */
        fun localFileExists(id: String): Boolean

        /**
         * Returns the current queue as a `Saved`. `load` replaces the queue with one, and
         * `playPlace` calls it only after filtering.
         */
        fun place(): QueueStore.Saved?
        fun load(saved: QueueStore.Saved)
        fun toggle()
        fun next()
        fun previous()
        fun seekTo(ms: Long)
        fun changeVolume(v: Double)

        /**
         * The rest of the play queue, for the phone's queue sheet. A desktop
         * with no queue reports none, which the phone shows as nothing.
         */
        fun upNext(): UpNext = UpNext.NONE

        /**
         * Queue editing. No-ops unless a backend implements them; a command
         * the desktop has nothing to do for changes nothing.
         */
        fun jumpTo(index: Int) {}
        fun removeAt(index: Int) {}
        fun move(from: Int, to: Int) {}
        fun enqueue(songs: List<Song>, next: Boolean) {}
        fun changeShuffle(on: Boolean) {}
        /** 0 = off, 1 = one, 2 = all. */
        fun changeRepeat(mode: Int) {}

        /** The podcast/live episode now playing, if any. */
        fun episode(): EpisodeState? = null
        fun changeEpisodeSpeed(speed: Float) {}
        fun changeEpisodeVideo(on: Boolean) {}
    }

    // ── Snapshot: what the phone sees. Rebuilt on every change. ───────

    private val _snapshot = MutableStateFlow(read())
    /**
     * The initial value is read during construction, so the backend must already answer its reads
     * by then.
     */
    override val snapshot: StateFlow<PlayerSnapshot> = _snapshot.asStateFlow()

    /**
     * Keep the snapshot live: rebuild it every time anything Connect would
     * show changes.
     */
    fun start(scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)) {
        // Nothing keeps this default scope, so the collection runs until the process ends. Each
        // call launches one more collector.
        scope.launch { backend.changes.collect { _snapshot.value = read() } }
    }

    /**
     * Commands call this on the caller's thread, so the snapshot reflects the command as soon as
     * it returns.
     */
    internal fun refresh() { _snapshot.value = read() }

    private fun read(): PlayerSnapshot {
        val queue = backend.queue
        // Clamp so the snapshot the phone reads can never name a track that
        // is not in the list it is given.
        val index = backend.index.coerceIn(0, (queue.size - 1).coerceAtLeast(0))
        return PlayerSnapshot(
            playing = backend.playing,
            song = queue.getOrNull(index)?.let(SongRef::of),
            // Duration is null when it reports none, so the phone never
            // renders 0:00 as the length of something.
            positionMs = backend.positionMs(),
            durationMs = backend.durationMs().takeIf { it > 0 },
            volume = backend.volume.toFloat(),
            index = index,
            count = queue.size,
            shuffle = backend.shuffle,
            repeat = backend.repeat,
            upNext = backend.upNext(),
            quality = connectQuality(backend.quality),
            episode = backend.episode(),
        )
    }

    /**
     * While this is non-null, `playPlace` refuses and returns it as the message.
     */
    override val busy: String?
        get() = if (backend.inRoom) "In Listen together" else null

    /**
     * Reads the live position without rebuilding the whole snapshot.
     */
    override fun positionNow(): Long = backend.positionMs()

    // ── Play: send the phone's queue to this desktop ──────────────────

    override fun place(): QueueStore.Saved? = backend.place()

    /**
     * Whether [ref] could be played here. Anything that could be streamed is;
     * a purely local file is only playable if it actually exists on this disk.
     */
    override fun canPlay(ref: SongRef): Boolean =
        !LocalMusic.isLocal(ref.videoId) || backend.localFileExists(ref.videoId)

    /**
     * Returns null on success, or a message for the phone. The checks run in order: busy, then a
     * missing anchor, then an unplayable anchor.
     */
    override fun playPlace(place: QueueStore.Saved): String? {
        busy?.let { return it }
        // An index outside the songs, including any index into an empty list, counts as nothing to
        // play.
        val anchor = place.songs.getOrNull(place.index) ?: return "Nothing to play"
        if (!canPlay(anchor)) return "That song isn't on this PC"

        // Drop the songs this desktop cannot open; the anchor is known to be
        // playable by now.
        val keep = place.songs.indices.filter { canPlay(place.songs[it]) }
        // Tiers `[t0..t3]` become `[t0,t2,t3]`. Tiers of length 2 yield only `[t0]`, which is
        // shorter than keep, so they become null.
        val adjusted = if (keep.size == place.songs.size) place else place.copy(
            songs = keep.map { place.songs[it] },
            index = keep.indexOf(place.index),
            // Tiers run alongside the songs, so drop theirs too - but only if
            // they still line up exactly; otherwise there are none.
            tiers = place.tiers?.let { tiers ->
                keep.mapNotNull { tiers.getOrNull(it) }.takeIf { it.size == keep.size }
            },
        )
        // Loads the filtered place, then refreshes so the phone sees the new queue at once.
        backend.load(adjusted)
        refresh()
        return null
    }

    // ── Transport: one command, then a fresh snapshot. ────────────────

    override fun play() {
        // Checking first makes `play` and `pause` idempotent; a repeated `play` does not toggle
        // back to paused.
        if (!backend.playing) backend.toggle()
        refresh()
    }

    override fun pause() {
        if (backend.playing) backend.toggle()
        refresh()
    }

    override fun next() { backend.next(); refresh() }
    override fun previous() { backend.previous(); refresh() }
    override fun seekTo(ms: Long) { backend.seekTo(ms); refresh() }
    /**
     * Out-of-range values are clamped, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
     */
    override fun setVolume(v: Float) { backend.changeVolume(v.toDouble().coerceIn(0.0, 1.0)); refresh() }

    // ── Queue editing + modes: steer the desktop's own queue. ─────────

    override fun jumpTo(index: Int) { backend.jumpTo(index); refresh() }
    override fun removeAt(index: Int) { backend.removeAt(index); refresh() }
    override fun move(from: Int, to: Int) { backend.move(from, to); refresh() }
    override fun enqueue(songs: List<SongRef>, next: Boolean) {
        // The phone sends `SongRef`s, and the backend takes `Song`s.
        backend.enqueue(songs.map(SongRef::toSong), next)
        refresh()
    }
    override fun setShuffle(on: Boolean) { backend.changeShuffle(on); refresh() }
    override fun setRepeat(mode: Int) { backend.changeRepeat(mode); refresh() }

    // ── Episode / live controls (guarded: only if it's what's playing). ──

    override fun setEpisodeSpeed(songId: String, speed: Float) {
        // The speed is clamped, so 3.0 becomes 2.0. A command for an id that is no longer current
        // changes nothing, but the refresh still sends the phone the true state.
        if (isPlayingNow(songId)) backend.changeEpisodeSpeed(speed.coerceIn(0.5f, 2.0f))
        refresh()
    }
    override fun setEpisodeVideo(songId: String, on: Boolean) {
        if (isPlayingNow(songId)) backend.changeEpisodeVideo(on)
        refresh()
    }

    /**
     * Uses the raw backend index; an out-of-range index yields null, so this returns false.
     */
    private fun isPlayingNow(songId: String): Boolean =
        backend.queue.getOrNull(backend.index)?.videoId == songId

    /**
     * A single lazily built instance driving `Real`.
     */
    companion object {
        /** The wired-up desktop player. */
        val app: DesktopConnectPlayer by lazy { DesktopConnectPlayer(Real) }
    }

    /** The real desktop player: reads the [Player] singleton + [QueueMemory]. */
    object Real : Backend {
        // A change, or a seek. The position is read on demand, not here.
        override val changes: Flow<Any?> = merge(
            Player.playing, Player.index, Player.queue, Player.volume,
            Player.repeat, Player.shuffled, Player.durationOf, Player.loading,
            Player.handSeeks, Together.room,
            // The episode controls, so a phone hears about every change to them.
            EpisodeVideo.on, snapshotFlow { Player.episodeSpeed }, Podcasts.knownEpisodes,
            LiveEpisodes.ids,
            // The default episode speed lives in the sound settings.
            AppSettings.sound,
            // The queue itself - a paired phone edits it, and must see it move.
            PlayQueue.entries, PlayQueue.index,
            Player.quality,
        )

        override val playing get() = Player.wantsToPlay
        override val queue get() = Player.queue.value
        override val index get() = Player.index.value
        override val volume get() = Player.volume.value.toDouble()
        override val shuffle get() = Player.shuffled.value
        /**
         * Matches the target mapping in `changeRepeat`.
         */
        override val repeat get() = when (Player.repeat.value) {
            Player.Repeat.OFF -> 0
            Player.Repeat.ONE -> 1
            Player.Repeat.ALL -> 2
        }

        override fun positionMs() = Player.positionMs()
        override fun durationMs() = Player.durationMs()
        /**
         * Drives both `busy` and the empty `upNext` shown inside a room.
         */
        override val inRoom get() = Together.room.value != null
        override val quality: Player.Quality? get() = Player.quality.value
        override fun localFileExists(id: String) = DesktopLocalMusic.fileFor(id) != null

        override fun place(): QueueStore.Saved? = QueueMemory.currentPlace()

        override fun load(saved: QueueStore.Saved) = QueueMemory.playPlace(saved)

        override fun toggle() = Player.toggle()
        override fun next() = Player.next()
        override fun previous() = Player.previous()
        override fun seekTo(ms: Long) = Player.seekTo(ms)
        override fun changeVolume(v: Double) = Player.setVolume(v)

        override fun upNext(): UpNext {
            val entries = PlayQueue.entries.value
            val index = PlayQueue.index.value
            // Nothing to show with an empty queue or inside a Together room.
            if (entries.isEmpty() || Together.room.value != null) return UpNext.NONE
            // For example, index 4 in 100 entries ships entries 5 through 54. An index of -1 ships
            // the first 50 entries, starting at 0.
            val rest = entries.drop(index + 1).take(50)
            val songs = rest.map { SongRef.of(it.song) }
            // Only ship the tiers when at least one is not CONTEXT.
            val tiers = rest.map { it.tier }.takeIf { ts -> ts.any { it != QueueTier.CONTEXT } }
            // The first argument is the absolute queue position of the first shipped entry.
            return UpNext(index + 1, songs, tiers)
        }

        override fun jumpTo(index: Int) {
            // Resolves the index to an entry uid; an index the queue lacks is ignored.
            PlayQueue.entries.value.getOrNull(index)?.let { Player.playEntry(it.uid) }
        }
        override fun removeAt(index: Int) {
            PlayQueue.entries.value.getOrNull(index)?.let { PlayQueue.remove(it.uid) }
        }
        override fun move(from: Int, to: Int) {
            val entries = PlayQueue.entries.value
            val moved = entries.getOrNull(from) ?: return
            // A target index the list doesn't have does nothing.
            if (to == from || to !in entries.indices) return
            // Passes the uid of the entry that will follow the moved one. With `[A,B,C,D]`, moving
            // 1 to 2 passes `D`'s uid, giving `[A,C,B,D]`; moving 2 to 0 passes `A`'s. Moving to
            // the last slot passes null.
            PlayQueue.move(moved.uid, if (to > from) entries.getOrNull(to + 1)?.uid else entries[to].uid)
        }
        /**
         * When the queue is empty, `playAll` starts from the first song and the `next` flag plays
         * no part.
         */
        override fun enqueue(songs: List<Song>, next: Boolean) {
            // An empty queue has nowhere "next" to mean - starting the play
            // puts them all in.
            if (PlayQueue.entries.value.isEmpty()) Player.playAll(songs, 0) else
                if (next) PlayQueue.playNext(songs) else PlayQueue.addToQueue(songs)
        }
        override fun changeShuffle(on: Boolean) { PlayQueue.setShuffle(on) }
        override fun changeRepeat(mode: Int) {
            // The desktop has a cycle, not a setter - step it until it lands,
            // three clicks at most, and stop at the mode asked for.
            val target = when (mode) { 1 -> Player.Repeat.ONE; 2 -> Player.Repeat.ALL; else -> Player.Repeat.OFF }
            // Any mode other than 1 or 2 targets OFF, so 7 means OFF. Three steps are enough to
            // reach any mode of a three-state cycle from any start.
            repeat(3) { if (PlayQueue.repeat.value != target) PlayQueue.cycleRepeat() }
        }

        /** The episode now playing, only where someone can act on it. */
        private fun episodeId(): String? {
            // Uses this object's own `queue` and `index` getters, so an out-of-range index gives
            // no episode.
            val id = queue.getOrNull(index)?.videoId ?: return null
            return id.takeIf { Podcasts.isEpisode(it) || LiveEpisodes.isLive(it) }
        }

        override fun episode(): EpisodeState? {
            val id = episodeId() ?: return null
            // With no speed chosen on the player, the default sound-settings speed applies,
            // clamped to the range 0.5 to 2.0.
            return EpisodeState(
                speed = (Player.episodeSpeed ?: AppSettings.sound.value.speed).coerceIn(0.5f, 2.0f),
                video = EpisodeVideo.on.value == id,
                live = LiveEpisodes.isLive(id),
            )
        }

        override fun changeEpisodeSpeed(speed: Float) = Player.chooseEpisodeSpeed(speed)
        override fun changeEpisodeVideo(on: Boolean) {
            val id = episodeId()
            // Turning video on when no episode is playing, or turning it off, clears the setting
            // whichever episode held it.
            EpisodeVideo.on.value = if (on && id != null) id else null
        }
    }
}
