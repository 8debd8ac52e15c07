/*
 * The desktop player: the hub the pages, the tray, Connect, Together and the media keys drive.
 * It plays the current entry of PlayQueue through one Engine at a time (FfmpegEngine for streams
 * and files, FlacEngine for FLAC) and publishes its state as flows. Every open bumps generation
 * under gate; the suspend helpers beside this file (holdUntilOnline, playElsewhere, standInFirst,
 * watchForMix, beginMix, sleepIn, ...) compare the generation they were started with and drop
 * their work once the player has moved on. A finished or left play is settled into History and
 * autoplay's taste learning; QueueMemory saves the queue and position.
 */
package com.drameto.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drameto.data.Http
import com.drameto.data.audiobooks.Audiobooks
import com.drameto.data.history.History
import com.drameto.data.isYouTubeId
import com.drameto.data.library.ResumePoints
import com.drameto.data.library.SongStandIns
import com.drameto.data.local.LocalMusic
import com.drameto.data.model.QueueTier
import com.drameto.data.model.Song
import com.drameto.data.podcasts.LiveEpisodes
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.AudioQuality
import com.drameto.data.storage.SealedInputStream
import com.drameto.data.storage.SealedReader
import com.drameto.desktop.downloads.DesktopDownloads
import com.drameto.desktop.local.DesktopLocalMusic
import com.drameto.desktop.play.DesktopAutoplay
import com.drameto.desktop.play.HeardTime
import com.drameto.desktop.play.Loudness
import com.drameto.desktop.play.Mixer
import com.drameto.desktop.play.Online
import com.drameto.desktop.play.PlayContext
import com.drameto.desktop.play.PlayQueue
import com.drameto.desktop.play.QueueEntry
import com.drameto.desktop.play.QueueMemory
import com.drameto.desktop.play.isSpoken
import com.drameto.playback.mix.Ending
import com.drameto.playback.mix.MixPlan
import com.drameto.playback.mix.Opening
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okhttp3.Request

/** The one player of the app (an object, so `Player::class.java` anchors resources too). */
object Player {
    // ---- Types --------------------------------------------------------------------------------

    /** Repeat mode; [next] cycles OFF → ALL → ONE → OFF. */
    enum class Repeat {
        OFF, ALL, ONE;

        fun next(): Repeat = when (this) { OFF -> ALL; ALL -> ONE; ONE -> OFF }
    }

    /** What is playing and how, for the quality line and the stats. */
    data class Quality(
        val source: String,
        val codec: String,
        val kbps: Int?,
        val bits: Int?,
        val rateHz: Int?,
        val lossless: Boolean,
        val note: String? = null,
    )

    /** Another copy of a song: a verified FLAC from an add-on, a stream url (JioSaavn), or a
     *  copy on the user's music server. [at] is when it was found. */
    data class Upgrade(val flac: Addons.Flac?, val url: String?, val server: ServerCopy.Found? = null) {
        val at: Long = System.currentTimeMillis()
    }

    /** The edges of the current and next song, as read for a mix. */
    class Reading {
        @Volatile var ending: Ending? = null
        @Volatile var opening: Opening? = null
        @Volatile var read: Boolean = false
    }

    /** What to do when YouTube refuses a song. */
    sealed interface Refused {
        data class Play(val copy: Upgrade) : Refused
        data class Ask(val copy: Upgrade) : Refused
        data object Fail : Refused
    }

    /** "Play from X?" for a refused song, answered by [play] or [skip]. */
    data class Offer(val title: String, val source: String, val play: () -> Unit, val skip: () -> Unit)

    /** Where a song can be played from right now. */
    enum class Source { Downloaded, OnThisPc, Stream, Unplayable }

    /** The sleep timer: pause at a time (fading over the last part), or at the end of the song. */
    sealed interface Sleep {
        data class In(val totalMs: Long, val atMs: Long) : Sleep
        data object EndOfSong : Sleep
    }

    /** A start waiting for the network. */
    class Held(val gen: Int, val song: Song, val atMs: Long)

    /** The next song, opened paused at its plan's start, waiting for the mix. */
    class Prepared(val song: Song, val plan: MixPlan, internal val engine: Engine, internal val slot: Slot,
                   internal val quality: Quality?) {
        /** Open and able to play: its length is known. */
        val ready: Boolean get() = engine.durationMs() > 0
    }

    /** The generation an engine's callbacks answer to; moved on when a prepared engine takes over. */
    class Slot(@Volatile var gen: Int)

    // ---- State --------------------------------------------------------------------------------

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val queue: StateFlow<List<Song>> = PlayQueue.songs
    val index: StateFlow<Int> = PlayQueue.index
    val cursor: StateFlow<Int> = PlayQueue.index
    val size: StateFlow<Int> = PlayQueue.entries.map { it.size }.stateIn(scope, SharingStarted.Eagerly, 0)
    val repeat: StateFlow<Repeat> = PlayQueue.repeat
    val shuffled: StateFlow<Boolean> = PlayQueue.shuffle

    internal val _playing = MutableStateFlow(false)
    val playing: StateFlow<Boolean> = _playing.asStateFlow()
    internal val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _volume = MutableStateFlow(DesktopPrefs.volume.value)
    val volume: StateFlow<Double> = _volume.asStateFlow()
    private val _durationOf = MutableStateFlow("" to 0L)
    /** The length of the song playing, as (videoId, ms) once the engine knows it. */
    val durationOf: StateFlow<Pair<String, Long>> = _durationOf.asStateFlow()
    private val _handSeeks = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    /** A seek made by the listener (not by sync). */
    val handSeeks: SharedFlow<Unit> = _handSeeks.asSharedFlow()
    private val _quality = MutableStateFlow<Quality?>(null)
    val quality: StateFlow<Quality?> = _quality.asStateFlow()
    private val _error = MutableSharedFlow<String?>(extraBufferCapacity = 16)
    /** Messages for playback failures. */
    val error: Flow<String?> = _error.asSharedFlow()
    internal val _asking = MutableStateFlow<Offer?>(null)
    val asking: StateFlow<Offer?> = _asking.asStateFlow()
    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()
    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()
    internal val _sleep = MutableStateFlow<Sleep?>(null)

    /** The speed chosen for podcast episodes; null means the sound settings' default. */
    var episodeSpeed: Float? by mutableStateOf(null)
        private set

    /** The song of the current queue entry. */
    val current: Song? get() = PlayQueue.current?.song

    /** The listener wants sound: playing, or about to (loading, waiting for the network). */
    @Volatile var wanted: Boolean = false
        internal set
    val wantsToPlay: Boolean get() = wanted

    /** The loudness normalisation gain of the song playing. */
    @Volatile var loudnessGainDb: Double = 0.0
        private set

    /** The rate a Together room asks this player to run at to stay in step. */
    // The setter's JVM name leaves setSyncRate to the function below.
    @Volatile @set:JvmName("putSyncRate") var syncRate: Float = 1f

    /** The sleep timer's fade, 0..1. */
    @Volatile var fade: Double = 1.0
        set(v) { field = v; applyLevel() }

    @Volatile private var ducked = false

    val gate = Any()
    @Volatile var generation: Int = 0
        private set
    @Volatile var held: Held? = null
    @Volatile var engine: Engine? = null
        private set
    @Volatile var mixOut: Engine? = null
    val mixer = Mixer { level() }
    @Volatile var prepared: Prepared? = null
        private set
    /** Copies found for songs, remembered for ten minutes (see playElsewhere). */
    val upgrades: MutableMap<String, Upgrade> = ConcurrentHashMap()

    /** Where a restored (not yet opened) queue resumes. */
    @Volatile private var restoreAt = 0L
    /** The generation's listening so far, and its history entry (0 while not recorded). */
    private val heard = HeardTime()
    @Volatile private var playedAt = 0L
    @Volatile private var playedEntry: QueueEntry? = null
    @Volatile private var started = false
    private var songJob: Job? = null
    private var sleepJob: Job? = null
    private var ticker: Job? = null

    // ---- Reading the clock --------------------------------------------------------------------

    fun positionMs(): Long = engine?.positionMs() ?: restoreAt

    fun durationMs(): Long = engine?.durationMs()?.takeIf { it > 0 }
        ?: current?.durationText?.let(::seconds)?.let { (it * 1000).toLong() } ?: 0L

    /** "3:25" → 205.0, "1:02:05" → 3725.0; null for anything else. */
    fun seconds(text: String): Double? {
        val parts = text.trim().split(':')
        if (parts.size !in 1..3) return null
        var total = 0.0
        for (p in parts) total = total * 60 + (p.trim().toDoubleOrNull()?.takeIf { it >= 0 } ?: return null)
        return total
    }

    fun canSeek(song: Song): Boolean = !LiveEpisodes.isLive(song.videoId)

    fun hasEngine(): Boolean = engine != null

    fun entry(i: Int): QueueEntry? = PlayQueue.entries.value.getOrNull(i)

    // ---- Controls -----------------------------------------------------------------------------

    /** Play [songs] from [start]. */
    fun playAll(songs: List<Song>, start: Int, context: PlayContext? = null) {
        if (songs.isEmpty()) return
        settlePlay()
        PlayQueue.play(songs, start, context)
        wanted = true
        openCurrent(atMs = 0L)
    }

    /** Play [songs] from [index], starting [ms] into it. */
    fun playAllFrom(songs: List<Song>, index: Int, ms: Long, context: PlayContext? = null) {
        if (songs.isEmpty()) return
        settlePlay()
        PlayQueue.play(songs, index, context)
        wanted = true
        openCurrent(atMs = ms)
    }

    /** Play [songs] shuffled (shuffle stays on). */
    fun shuffleAll(songs: List<Song>, context: PlayContext?) {
        if (songs.isEmpty()) return
        settlePlay()
        PlayQueue.playShuffled(songs, context)
        wanted = true
        openCurrent(atMs = 0L)
    }

    /** Jump to the queue entry [uid]. */
    fun playEntry(uid: Long) {
        if (PlayQueue.entries.value.none { it.uid == uid }) return
        settlePlay()
        PlayQueue.jumpTo(uid)
        wanted = true
        openCurrent(atMs = 0L)
    }

    fun skipTo(uid: Long) = playEntry(uid)

    /** Play the entry at [index] from [positionMs]. */
    fun playAt(index: Int, positionMs: Long) {
        val e = PlayQueue.entries.value.getOrNull(index) ?: return
        settlePlay()
        if (index != PlayQueue.index.value) PlayQueue.jumpTo(e.uid)
        wanted = true
        openCurrent(atMs = positionMs)
    }

    fun toggle() {
        val e = engine
        if (e == null) {
            // Still opening or waiting for the network: a press means stop wanting it.
            if (wanted && (songJob?.isActive == true || held != null)) { pause(null); return }
            if (PlayQueue.current == null) return
            wanted = true
            openCurrent(atMs = restoreAt)
            return
        }
        if (wanted) pause(e) else {
            wanted = true
            e.play()
            _playing.value = started
            _loading.value = !started
        }
    }

    private fun pause(e: Engine?) {
        wanted = false
        // A blend doesn't wait: the song going out goes, the one coming in pauses.
        if (mixer.active) mixer.cancel()
        e?.pause()
        _playing.value = false
        _loading.value = false
        // A paused episode is played again from its row where it was left.
        current?.let { Podcasts.savePosition(it.videoId, positionMs(), durationMs()) }
    }

    /** Pause everything: the song, a song being mixed out, and any wait to start. */
    fun pauseAll() {
        synchronized(gate) {
            held = null
            mixOut?.pause()
        }
        pause(engine)
    }

    fun next() {
        settlePlay()
        if (PlayQueue.next()) openCurrent(atMs = 0L, skipping = true) else stopAtEnd()
    }

    /** Back to the previous song within its first seconds, else to the start of this one. */
    fun previous() {
        if (PlayQueue.previous(positionMs())) {
            settlePlay()
            openCurrent(atMs = 0L, skipping = true, back = true)
        } else seekTo(0L)
    }

    fun seekTo(ms: Long, byHand: Boolean = true) {
        val e = engine
        if (e == null) {
            restoreAt = ms.coerceAtLeast(0L)
        } else {
            heard.seek(e.positionMs(), ms)
            e.seek(ms)
        }
        if (byHand) _handSeeks.tryEmit(Unit)
        tick()
    }

    /** Seek to [ms] (the seek bar passes its fraction × [duration]). */
    fun seek(ms: Float) = seekTo(ms.toLong())

    fun setVolume(v: Double) {
        val to = v.coerceIn(0.0, 1.0)
        _volume.value = to
        DesktopPrefs.setVolume(to)
        applyLevel()
    }

    /** Play on the output device [name] (null: the system default), picking up where it was. */
    fun setOutput(name: String?) {
        DesktopPrefs.setOutputDevice(name)
        if (engine == null || PlayQueue.current == null) return
        // The same play goes on: its history entry is kept rather than counted twice.
        val at = playedAt
        settlePlay()
        openCurrent(atMs = positionMs(), checked = true)
        playedAt = at
    }

    fun toggleShuffle() = PlayQueue.setShuffle(!PlayQueue.shuffle.value)

    fun cycleRepeat() = PlayQueue.cycleRepeat()

    fun chooseEpisodeSpeed(speed: Float) { episodeSpeed = speed.coerceIn(0.5f, 2.0f) }

    /** The speed [song]'s engine plays at, read as it plays: an episode's (as Connect reports it), else 1×; times [syncRate]. */
    private fun speedOf(song: Song): () -> Float = {
        (if (Podcasts.isEpisode(song.videoId) && canSeek(song)) (episodeSpeed ?: AppSettings.sound.value.speed).coerceIn(0.5f, 2.0f) else 1f) * syncRate
    }

    fun setSyncRate(rate: Float) { syncRate = rate }

    /** Lower the music while a voice clip plays. */
    fun duck(on: Boolean) { ducked = on; applyLevel() }

    /** Back on this device's own queue (after a room), at [positionMs]. */
    fun backToOwnQueue(positionMs: Long) {
        if (PlayQueue.current == null) { stopAtEnd(); return }
        openCurrent(atMs = positionMs, checked = true)
    }

    /** The listener declined playing a refused song from elsewhere. */
    fun notNow() {
        _asking.value = null
        pause(engine)
    }

    /** Set or clear the sleep timer. */
    fun setSleep(s: Sleep?) {
        sleepJob?.cancel()
        fade = 1.0
        _sleep.value = s
        if (s is Sleep.In) sleepJob = scope.launch { sleepIn(s.totalMs, s.atMs) }
    }

    // ---- Queue memory -------------------------------------------------------------------------

    /** Put a saved queue back, paused, without opening anything. */
    fun restoreQueue(songs: List<Song>, tiers: List<QueueTier>?, index: Int, positionMs: Long, shuffle: Boolean, repeat: Repeat) {
        PlayQueue.restore(songs, tiers, index, shuffle, repeat)
        restoreAt = positionMs
        _durationOf.value = "" to 0L
        tick()
    }

    /** Replace the queue with a saved one while nothing plays ([force]: even then). */
    fun replacePausedQueue(songs: List<Song>, tiers: List<QueueTier>?, index: Int, positionMs: Long, shuffle: Boolean,
                           repeat: Repeat, force: Boolean): Boolean {
        if (!force && (_playing.value || wanted)) return false
        settlePlay()
        stopEngine()
        wanted = false
        restoreQueue(songs, tiers, index, positionMs, shuffle, repeat)
        return true
    }

    /** Settle the current play: its listened time into History and autoplay's learning, and
     *  where a long recording, an episode or an audiobook's chapter was left. */
    fun settlePlay() {
        val entry = playedEntry ?: return
        val at = playedAt
        playedEntry = null
        playedAt = 0L
        val position = positionMs()
        val heardMs = heard.heard(position)
        if (at != 0L) History.updateListened(at, heardMs)
        DesktopAutoplay.heard(entry, heardMs, durationMs())
        val song = entry.song
        ResumePoints.save(song.videoId, position, durationMs())
        Podcasts.savePosition(song.videoId, position, durationMs())
        if (Audiobooks.isChapter(song.videoId)) Audiobooks.save(song.videoId, position, song.albumName ?: song.title, song.artist)
    }

    /** Save the queue and position now. */
    fun savePlace() = QueueMemory.saveNow()

    // ---- Opening songs ------------------------------------------------------------------------

    /** Open the current entry at [atMs]; [skipping] while the listener moves through the queue,
     *  [checked] once its stand-in has been looked for, [back] when reached by going back. */
    internal fun openCurrent(skipping: Boolean = false, checked: Boolean = false, atMs: Long = 0L, back: Boolean = false) {
        val entry = PlayQueue.current ?: run { stopAtEnd(); return }
        val song = entry.song
        // A long recording opened from its start goes on where it was left (episodes and chapters keep their own).
        val atMs = if (atMs == 0L && !isSpoken(song.videoId)) ResumePoints.resumeAt(song.videoId) ?: 0L else atMs
        val gen = synchronized(gate) {
            held = null
            ++generation
        }
        stopEngine()
        if (!checked) goingBack = back
        restoreAt = atMs
        _asking.value = null
        _quality.value = null
        _loading.value = wanted
        _playing.value = false
        _durationOf.value = "" to 0L
        started = false
        heard.start(atMs)
        playedEntry = entry
        playedAt = 0L
        loudnessGainDb = 0.0
        startTicker()
        songJob?.cancel()
        songJob = scope.launch {
            // A music video may have an album version to play instead.
            if (!checked && song.isVideo && SongStandIns.askable(song) && !SongStandIns.decided(song.videoId)) {
                standInFirst(SongStandIns, entry, skipping)
                return@launch
            }
            if (!checked && SongStandIns.known(song.videoId) != null) {
                standInFirstSwap(SongStandIns, entry)
                openCurrent(skipping, true, atMs)
                return@launch
            }
            val remembered = upgrades[song.videoId]?.takeIf { System.currentTimeMillis() - it.at < 10 * 60_000 }
            if (remembered != null && isYouTubeId(song.videoId)) {
                if (skipping) openCurrentAfterDelay(gen, remembered, song, atMs, PlayQueue.index.value)
                else start(song, gen, remembered, wanted)
                return@launch
            }
            open(song, gen, atMs)
            aheadStandIn()
            preloadNext()
        }
    }

    /** Resolve the next song's stream while this one plays, when "Preload upcoming songs" is on. */
    private fun preloadNext() {
        val next = peekNext()?.takeIf { AppSettings.playback.value.preloadUpcoming && isYouTubeId(it.videoId) } ?: return
        if (addressOf(next) == null) scope.launch { runCatching { Streams.resolve(next.videoId, kind = Streams.Kind.OPUS) } }
    }

    /** Open a remembered copy after the skip delay, unless the queue has moved. */
    internal fun openCurrentGo(ready: Upgrade, song: Song, at: Long, gen: Int, index: Int) {
        if (PlayQueue.index.value != index) return
        restoreAt = at
        start(song, gen, ready, wanted)
    }

    /** Put the stand-in found for [entry] in its place. */
    internal fun standInFirstSwap(stand: SongStandIns, entry: QueueEntry) {
        val song = stand.known(entry.song.videoId) ?: return
        PlayQueue.replaceSong(entry.uid, song)
    }

    /** Look up the stand-in of the next entry in the background. */
    internal fun aheadStandIn() {
        val next = PlayQueue.entries.value.getOrNull(PlayQueue.index.value + 1) ?: return
        if (!next.song.isVideo || !SongStandIns.askable(next.song)) return
        scope.launch { runCatching { com.drameto.desktop.aheadStandIn(SongStandIns, next, PlayQueue) } }
    }

    /** Where [song] can be played from now. */
    fun sourceNow(song: Song): Source = when {
        DesktopDownloads.fileFor(song.videoId) != null -> Source.Downloaded
        LocalMusic.isLocal(song.videoId) ->
            if (DesktopLocalMusic.fileFor(song.videoId) != null) Source.OnThisPc else Source.Unplayable
        Online.now.value -> Source.Stream
        else -> Source.Unplayable
    }

    /** An address to play [song] from, with how it plays; null when there is none. */
    private class Address(val address: String, val flac: File?, val quality: Quality?, val live: Boolean = false)

    private fun addressOf(song: Song): Address? {
        val id = song.videoId
        DesktopDownloads.fileFor(id)?.let { f ->
            return Address(f.path, f.takeIf { it.extension.equals("flac", true) }, fileQuality("Downloaded", f))
        }
        if (LocalMusic.isLocal(id)) {
            val f = DesktopLocalMusic.fileFor(id) ?: return null
            val t = DesktopLocalMusic.trackFor(id)
            val q = Quality("On this PC", t?.codec?.ifBlank { null } ?: f.extension.uppercase(), t?.kbps, t?.bits, t?.rateHz,
                f.extension.lowercase() in LOSSLESS)
            return Address(f.path, f.takeIf { it.extension.equals("flac", true) }, q)
        }
        if (Audiobooks.isChapter(id)) return Address(Audiobooks.urlOf(id), null, null)
        LiveEpisodes.url(id)?.let { return Address(it, null, null, live = true) }
        com.drameto.data.radio.Radio.station(id)?.let {
            return Address(it.url, null, Quality("Radio", it.codec ?: "Stream", it.bitrate.takeIf { b -> b > 0 }, null, null, false), live = true)
        }
        return null
    }

    private fun fileQuality(source: String, f: File) =
        Quality(source, f.extension.uppercase(), null, null, null, f.extension.lowercase() in LOSSLESS)

    private val LOSSLESS = setOf("flac", "wav", "alac", "aiff")

    /** The address the mix reader reads [song]'s edges from. */
    fun readAddress(song: Song): String? =
        addressOf(song)?.takeIf { !it.live }?.address
            ?: song.videoId.takeIf { isYouTubeId(it) }?.let { Relay.addressOf(it, Streams.Kind.AAC) }

    /** Open [song] from its own source: a file, a chapter, or the YouTube stream. */
    private fun open(song: Song, gen: Int, atMs: Long) {
        val a = addressOf(song)
        if (a != null) {
            attach(song, gen, engineFor(a, atMs, wanted, Slot(gen), song), a.quality)
            return
        }
        if (!isYouTubeId(song.videoId)) { fail(song, gen); return }
        if (!Online.now.value) {
            held = Held(gen, song, atMs)
            _loading.value = wanted
            scope.launch { holdUntilOnline(song, gen, atMs, true) }
            return
        }
        startBase(song, gen, atMs, true)
    }

    /** Start the YouTube stream of [song] (Opus, or AAC when [opus] is false) at [atMs]. */
    internal fun startBase(song: Song, gen: Int, atMs: Long, opus: Boolean) {
        if (synchronized(gate) { gen != generation }) return
        val kind = if (opus) Streams.Kind.OPUS else Streams.Kind.AAC
        val slot = Slot(gen)
        val e = FfmpegEngine(
            Relay.addressOf(song.videoId, kind), atMs, wanted,
            onStarted = { sounded(slot.gen) },
            onEnd = { ended(slot.gen) },
            onError = { message ->
                // Opus refused: try the AAC stream; that refused too: look elsewhere.
                if (slot.gen != generation) Unit
                else if (opus) scope.launch { startBase(song, slot.gen, positionMs(), false) }
                else scope.launch {
                    System.err.println("Player: ${song.videoId} refused: $message")
                    playElsewhere(song, slot.gen)
                }
            },
            speed = speedOf(song),
        )
        attach(song, gen, e, Quality("YouTube Music", if (opus) "Opus" else "AAC",
            Streams.known(song.videoId, kind)?.kbps, null, null, false))
        normalise(song, gen)
        // A music video's non-music parts, skipped by tick while SponsorBlock is on.
        if (song.isVideo && AppSettings.playback.value.sponsorBlock) scope.launch {
            val length = skipSponsorsLength(song)
            val found = runCatching { SponsorBlock.segments(song.videoId, AppSettings.playback.value.sponsorBlockCategories, length) }
            found.exceptionOrNull()?.let { System.err.println("Player: no SponsorBlock segments for ${song.videoId}: ${it.message}") }
            if (gen == generation) sponsors = song.videoId to found.getOrDefault(emptyList())
        }
        findUpgradesFor(song, gen)
    }

    /** With loudness normalisation on, [song]'s stream plays at its gain once known (at once when already
     *  known), while [gen] lasts; else, or with none found, at none. */
    private fun normalise(song: Song, gen: Int) {
        if (!AppSettings.playback.value.loudnessNormalization) { loudnessGainDb = 0.0; return }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            val db = runCatching { Loudness.dbFor(song.videoId) }.getOrNull()
            if (gen != generation) return@launch
            loudnessGainDb = db?.let { Loudness.gainDb(it, AppSettings.playback.value.volumeLevel) } ?: 0.0
            applyLevel()
        }
    }

    /** Play [song] from [copy] (a FLAC, a stream url or a server copy). */
    internal fun start(song: Song, gen: Int, copy: Upgrade, autoplay: Boolean) {
        if (synchronized(gate) { gen != generation }) return
        val at = restoreAt.coerceAtLeast(0L)
        val slot = Slot(gen)
        val flac = copy.flac
        val e: Engine
        val q: Quality
        if (flac != null) {
            e = FlacEngine({ openWeb(flac.url) }, { at }, autoplay, { sounded(slot.gen) }, { ended(slot.gen) },
                { failed(song, slot.gen, it) }, speed = speedOf(song))
            q = Quality(flac.provider, "FLAC", null, flac.bits, flac.rate, true, "verified")
        } else {
            val server = copy.server
            val url = server?.url ?: copy.url ?: run { fail(song, gen); return }
            e = FfmpegEngine(url, at, autoplay, { sounded(slot.gen) }, { ended(slot.gen) }, { failed(song, slot.gen, it) },
                speed = speedOf(song))
            q = if (server != null) Quality("Your music server", server.codec, server.kbps, server.bits, server.rate, server.lossless)
            else Quality("JioSaavn", "AAC", null, null, null, false)
        }
        attach(song, gen, e, q)
    }

    private fun openWeb(url: String): InputStream =
        Http.client.newCall(Request.Builder().url(url).build()).execute().body?.byteStream()
            ?: throw java.io.IOException("no body from ${redactAddress(url)}")

    /** The engine for a file or web address. */
    private fun engineFor(a: Address, atMs: Long, autoplay: Boolean, slot: Slot, song: Song): Engine {
        val f = a.flac
        return if (f != null) FlacEngine(
            { if (Relay.sealedFile(f.path) != null) SealedInputStream(SealedReader(f)) else f.inputStream() },
            { atMs }, autoplay, { sounded(slot.gen) }, { ended(slot.gen) }, { failed(song, slot.gen, it) },
            speed = speedOf(song),
        ) else FfmpegEngine(a.address, atMs, autoplay, { sounded(slot.gen) }, { ended(slot.gen) },
            { failed(song, slot.gen, it) }, live = a.live, speed = speedOf(song))
    }

    /** Make [e] the engine of generation [gen] and start watching it for a mix. */
    private fun attach(song: Song, gen: Int, e: Engine, q: Quality?) {
        val keep = synchronized(gate) {
            if (gen != generation) false else {
                engine?.dispose()
                engine = e
                true
            }
        }
        if (!keep) { e.dispose(); return }
        // Paused while it opened.
        if (!wanted) e.pause()
        _quality.value = q
        applyLevel()
        scope.launch { runCatching { watchForMix(song, gen) } }
    }

    private fun sounded(gen: Int) {
        if (gen != generation) return
        if (!started) {
            started = true
            val entry = playedEntry
            if (entry != null && playedAt == 0L) {
                playedAt = History.record(entry.song.copy(playSource = entry.source ?: entry.song.playSource),
                    0L, podcast = isSpoken(entry.song.videoId))
                DesktopAutoplay.playedThisSession(entry.song.videoId)
            }
        }
        if (wanted) {
            _playing.value = true
            _loading.value = false
        }
        tick()
    }

    private fun ended(gen: Int) {
        // The song mixed out has played to its end: the blend is over.
        if (gen == generation - 1 && mixOut != null) mixer.cancel()
        if (gen != generation) return
        scope.launch {
            if (gen != generation) return@launch
            settlePlay()
            // "End of song": the queue goes on to the next song, paused, so Play plays it.
            if (_sleep.value == Sleep.EndOfSong) {
                _sleep.value = null
                pauseAll()
            }
            if (PlayQueue.next(auto = true)) openCurrent(atMs = 0L) else {
                stopAtEnd()
                // Play again from the top of the last song.
                restoreAt = 0L
                tick()
            }
        }
    }

    private fun failed(song: Song, gen: Int, message: String) {
        if (gen != generation) return
        System.err.println("Player: ${song.videoId}: $message")
        fail(song, gen)
    }

    /** Whether the song opening was reached by going back: then a failure goes on backwards. */
    @Volatile private var goingBack = false

    /** [song] can't be played: say so and go on with the next one (the one before, after going back). */
    internal fun fail(song: Song, gen: Int) {
        if (synchronized(gate) { gen != generation }) return
        _error.tryEmit("Couldn't play ${song.title}")
        _loading.value = false
        scope.launch {
            if (gen != generation) return@launch
            playedEntry = null
            if (if (goingBack) PlayQueue.previous(0L) else PlayQueue.next()) openCurrent(atMs = 0L, skipping = true, back = goingBack)
            else stopAtEnd()
        }
    }

    /** Nothing more to play: stop where it is. */
    private fun stopAtEnd() {
        synchronized(gate) { generation++; held = null }
        stopEngine()
        wanted = false
        _playing.value = false
        _loading.value = false
        tick()
    }

    private fun stopEngine() {
        mixer.cancel()
        dropPrepared()
        val e = synchronized(gate) { engine.also { engine = null } }
        e?.let { restoreAt = it.positionMs() }
        e?.dispose()
    }

    /** The level both sides of a mix play at: volume × sleep fade × duck × loudness gain. */
    private fun level(): Double =
        _volume.value * fade * (if (ducked) 0.3 else 1.0) * 10.0.pow(loudnessGainDb / 20)

    private fun applyLevel() {
        if (mixer.active) return
        engine?.setVolume(level())
    }

    private fun startTicker() {
        if (ticker != null) return
        ticker = scope.launch {
            var n = 0
            while (true) {
                delay(250)
                tick()
                // Every 5 s the play's progress is marked, so a crash loses little of it.
                if (++n % 20 == 0 && playedAt != 0L) History.updateProgress(playedAt, heard.heard(positionMs()))
            }
        }
    }

    /** Publish position, progress and length. */
    private fun tick() {
        val pos = positionMs()
        val dur = durationMs()
        _duration.value = dur
        _progress.value = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f
        val id = current?.videoId ?: return
        val known = engine?.durationMs() ?: 0L
        if (known > 0 && _durationOf.value != (id to known)) _durationOf.value = id to known
        if (AppSettings.playback.value.sponsorBlock && sponsors.first == id)
            // Each segment is skipped once: it goes from the list before the seek (which ticks again).
            sponsors.second.firstOrNull { pos in it && it.last - pos > 250 }?.let { seg ->
                sponsors = id to sponsors.second.filter { it != seg }
                seekTo(seg.last, byHand = false)
            }
    }

    /** The SponsorBlock segments of the music video playing, by its id. */
    @Volatile private var sponsors: Pair<String, List<LongRange>> = "" to emptyList()

    // ---- Mixing -------------------------------------------------------------------------------

    /** The song after the current one, when one follows on its own. */
    fun peekNext(): Song? =
        if (PlayQueue.repeat.value == Repeat.ONE) null
        else PlayQueue.entries.value.getOrNull(PlayQueue.index.value + 1)?.song

    /** Open [next] paused at [plan]'s start, ready to be mixed in. */
    fun prepare(next: Song, gen: Int, plan: MixPlan) {
        val slot = Slot(-1)
        val a = addressOf(next)
        val (e, q) = when {
            a != null && !a.live -> engineFor(a, plan.inFromMs, false, slot, next) to a.quality
            a == null && isYouTubeId(next.videoId) -> FfmpegEngine(
                Relay.addressOf(next.videoId, Streams.Kind.OPUS), plan.inFromMs, false,
                { sounded(slot.gen) }, { ended(slot.gen) }, { failed(next, slot.gen, it) },
            ) to Quality("YouTube Music", "Opus", null, null, null, false)
            else -> return
        }
        val keep = synchronized(gate) {
            if (gen != generation || prepared != null) false
            else { prepared = Prepared(next, plan, e, slot, q); true }
        }
        if (!keep) e.dispose()
    }

    fun dropPrepared() {
        val p = synchronized(gate) { prepared.also { prepared = null } }
        p?.engine?.dispose()
    }

    /** Blend from [e] into the prepared song: it becomes the current entry and engine. */
    fun beginMix(gen: Int, e: Engine, p: Prepared, plan: MixPlan) {
        synchronized(gate) {
            if (gen != generation || prepared !== p) return
        }
        settlePlay()
        if (!PlayQueue.next()) { dropPrepared(); return }
        val entry = PlayQueue.current ?: return
        val newGen = synchronized(gate) {
            prepared = null
            mixOut = e
            engine = p.engine
            ++generation
        }
        p.slot.gen = newGen
        restoreAt = plan.inFromMs
        goingBack = false
        started = false
        heard.start(plan.inFromMs)
        playedEntry = entry
        playedAt = 0L
        // A stream mixed in plays at its own loudness gain, as one started directly does (till it is known, at the one playing).
        if (addressOf(entry.song) == null) normalise(entry.song, newGen) else loudnessGainDb = 0.0
        _quality.value = p.quality
        _durationOf.value = "" to 0L
        mixer.start(e, p.engine, plan)
        scope.launch { com.drameto.desktop.beginMix() }
        scope.launch { runCatching { watchForMix(entry.song, newGen) } }
    }

    /** Wait while a mix is running. */
    suspend fun whileMixing() {
        while (mixer.active) delay(mixer.tickMs)
    }

    // ---- Other copies -------------------------------------------------------------------------

    /** Look for better copies of [song] while it plays, when the settings allow. */
    private fun findUpgradesFor(song: Song, gen: Int) {
        if (!AppSettings.playback.value.qualityUpgrade) return
        // The add-ons' copies at Lossless, and at the other levels too while "Lossless at other quality levels" is on.
        val addons = DesktopPrefs.losslessAtOtherLevels.value || AppSettings.playback.value.wifiQuality == AudioQuality.MAX
        scope.launch { runCatching { findUpgrades(addons, ServerCopy.allowed(), wantedOf(song, false)!!, song, gen) } }
    }

    /** A better copy of the song playing: remembered, and switched to at the same position. */
    fun offer(song: Song, gen: Int, up: Upgrade) {
        if (synchronized(gate) { gen != generation }) return
        upgrades[song.videoId] = up
        restoreAt = positionMs()
        val next = synchronized(gate) { ++generation }
        start(song, next, up, wanted)
    }

    /** What the other sources are asked for; the length from the player, the song's row or the watch queue,
     *  else, unless [strict] (then null), the player's first reported length. */
    suspend fun wantedOf(song: Song, strict: Boolean): JioSaavn.Wanted? {
        val sec = _durationOf.value.takeIf { it.first == song.videoId && it.second > 0 }?.second?.div(1000.0)
            ?: song.durationText?.let(::seconds) ?: wantedLengthOrNull(song)
            ?: if (strict) return null else wantedDurationSeconds(song)
        return JioSaavn.Wanted(song.title, song.artist, song.albumName, sec)
    }

    /** A copy from the sources that are switched on: a verified FLAC first when [highQuality],
     *  then JioSaavn, then the music server when [elsewhere]. */
    suspend fun copies(song: Song, wanted: JioSaavn.Wanted, highQuality: Boolean, elsewhere: Boolean): Upgrade? {
        if (highQuality) runCatching { Addons.findFlac(wanted) }.getOrNull()?.let { return Upgrade(it, null) }
        if (Addons.jioSaavn.value) runCatching { JioSaavn.find(wanted) }.getOrNull()?.let { return Upgrade(null, it) }
        if (elsewhere) runCatching { ServerCopy.find(song, (wanted.durationSec * 1000).toLong()) }.getOrNull()
            ?.let { return Upgrade(null, null, it) }
        return null
    }

    /** A copy from the sources the listener switched off, to offer rather than play. */
    suspend fun copiesTurnedOff(song: Song, wanted: JioSaavn.Wanted): Upgrade? {
        val off = Addons.turnedOff()
        if (off.isNotEmpty()) runCatching { Addons.findFlac(wanted, off) }.getOrNull()?.let { return Upgrade(it, null) }
        if (!Addons.jioSaavn.value) runCatching { JioSaavn.find(wanted) }.getOrNull()?.let { return Upgrade(null, it) }
        return runCatching { ServerCopy.find(song, (wanted.durationSec * 1000).toLong(), evenIfOff = true) }.getOrNull()
            ?.let { Upgrade(null, null, it) }
    }

    fun whenRefused(copy: Upgrade?, hidden: Upgrade?): Refused = when {
        copy != null -> Refused.Play(copy)
        hidden != null -> Refused.Ask(hidden)
        else -> Refused.Fail
    }

    fun sourceName(copy: Upgrade): String = when {
        copy.flac != null -> copy.flac.provider
        copy.server != null -> "your music server"
        else -> "JioSaavn"
    }
}
