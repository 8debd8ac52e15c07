package com.drameto.data.reco

import android.content.Context
import android.content.SharedPreferences
import com.drameto.data.accountsync.TasteSignal
import com.drameto.data.accountsync.TasteSync
import com.drameto.data.history.History
import com.drameto.data.history.PlayRecord
import com.drameto.data.library.HiddenList
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.data.model.durationMillis
import com.drameto.data.storage.KlangPrefs
import kotlin.math.exp
import kotlin.math.ln

/**
 * A tiny personal ranking model — logistic regression trained with SGD on feedback Klang already
 * records (plays to completion = 1, plays cut short = 0). It reorders the discovery Radio's picks
 * by learned personal affinity.
 *
 * On-device and dependency-free: a handful of features and one weight vector. Feedback from other
 * paired devices arrives through [learnFromSync], and local feedback is reported to [TasteSync].
 */
object TasteModel {

    /** Features: bias, radio-rank prior, artist-affinity plays, artist completion rate, song-skipped
     *  flag, liked flag, video flag, version flag, unplayed-song flag. Kept small and bounded
     *  (bias = 1). */
    const val FEATURES = 9
    /**
     * Compared against listenedMs in Taste: a play counts as a skip only if 1 ≤ listenedMs < 30
     * 000, so a play of 0 ms never counts as one.
     */
    const val SKIP_MS = 30_000L // < 30 s before moving on counts as a skip

    // Prior so the model doesn't score 0.5-flat before any feedback.
    // [bias, prior, artistAffinity, artistCompletion, isSkipped, liked, isVideo, isVersion, unplayedSong]
    private val START = doubleArrayOf(0.2, 1.6, 0.9, 1.2, -2.2, 1.0, -0.5, -0.6, 0.3)
    /**
     * SGD step size; each update moves a weight by RATE times the error-weighted feature, less the
     * L2 decay.
     */
    private const val RATE = 0.05
    /**
     * L2 decay: every step shrinks each weight by RATE·L2 of its own value.
     */
    private const val L2 = 0.001

    private var prefs: SharedPreferences? = null
    /**
     * The array is replaced whole on each update, never changed in place, so readers of this
     * volatile field see either the old vector or the new one.
     */
    @Volatile private var weights: DoubleArray = START.copyOf()

    fun init(context: Context) {
        prefs = KlangPrefs.get(context, "taste_model").also { p ->
            p.getString("w", null)?.split(",")?.mapNotNull { it.toDoubleOrNull() }?.let {
                // A stored vector is used only if exactly FEATURES entries parse as doubles;
                // unparseable entries are dropped first, so a damaged string keeps the current
                // weights.
                if (it.size == FEATURES) weights = it.toDoubleArray()
            }
        }
    }

    /** A snapshot of the user's taste, derived from play history + likes. Build it once per ranking
     *  pass, then score many candidates against it. */
    class Taste(records: List<PlayRecord>, val liked: Set<String>) {
        /**
         * Artist maps are keyed by artistKey; song maps are keyed by videoId.
         */
        internal val artistPlays = HashMap<String, Int>()
        internal val artistFinished = HashMap<String, Double>()
        internal val songSkips = HashMap<String, Int>()
        internal val songPlays = HashMap<String, Int>()
        internal val maxArtistPlays: Int

        init {
            for (r in records) {
                val a = artistKey(r.artist)
                artistPlays.merge(a, 1) { x, y -> x + y }
                val len = r.durationText.durationMillis()
                // Completion is the fraction listened, clamped to [0,1], e.g. 90 000 ms of 180 000
                // gives 0.5; a length that is unknown or zero counts as 0.6.
                val completion = if (len > 0) (r.listenedMs.toDouble() / len).coerceIn(0.0, 1.0) else 0.6
                artistFinished.merge(a, completion) { x, y -> x + y }
                songPlays.merge(r.videoId, 1) { x, y -> x + y }
                if (r.listenedMs in 1 until SKIP_MS) songSkips.merge(r.videoId, 1) { x, y -> x + y }
            }
            // Zero when there are no records, which turns the affinity feature off.
            maxArtistPlays = artistPlays.values.maxOrNull() ?: 0
        }
    }

    /** Feature vector for one candidate in the current pick list. Pure + deterministic. */
    internal fun features(song: Song, radioRank: Double, t: Taste): DoubleArray {
        val a = artistKey(song.artist)
        val plays = t.artistPlays[a] ?: 0
        // Mean completion over this artist's plays; an unplayed artist gets 0.5, so feature 3
        // becomes 0.
        val completion = if (plays > 0) (t.artistFinished[a] ?: 0.0) / plays else 0.5
        return DoubleArray(FEATURES).also {
            it[0] = 1.0
            it[1] = radioRank
            // Log-normalized affinity so a single workhorse artist doesn't flatten everyone else.
            it[2] = if (t.maxArtistPlays > 0) ln(1.0 + plays) / ln(1.0 + t.maxArtistPlays) else 0.0
            // Centered at 0.5: ≥0.5 means you finish their songs (lean in), <0.5 means rarely (lean out).
            it[3] = completion - 0.5
            it[4] = if ((t.songSkips[song.videoId] ?: 0) > 0) 1.0 else 0.0
            it[5] = if (song.videoId in t.liked) 1.0 else 0.0
            it[6] = if (song.isVideo) 1.0 else 0.0
            it[7] = if (SongIdentity.isVersion(song)) 1.0 else 0.0
            // 1 only when the song has no recorded plays at all.
            it[8] = if ((t.songPlays[song.videoId] ?: 0) == 0) 1.0 else 0.0
        }
    }

    /** Predicted probability the user plays this song to completion, in [0,1]. */
    fun score(song: Song, radioRank: Double, t: Taste, w: DoubleArray = weights): Double {
        val x = features(song, radioRank, t)
        var z = 0.0
        for (i in 0 until FEATURES) z += w[i] * x[i]
        // Logistic of the weighted sum; z = 0 gives 0.5.
        return 1.0 / (1.0 + exp(-z))
    }

    /** Re-order [picks] (their given order used as the base prior) by learned personal affinity. */
    fun rank(picks: List<Song>, taste: Taste): List<Song> {
        // Empty or single-item lists come back unchanged and are never scored.
        if (picks.size <= 1) return picks
        // Reads the volatile field once, so every candidate is scored with the same vector even if
        // a step runs meanwhile.
        val w = weights
        // The prior falls linearly with position, e.g. 4 picks get 1.0, 0.75, 0.5 and 0.25.
        return picks.mapIndexed { i, s -> s to score(s, 1.0 - i.toDouble() / picks.size, taste, w) }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    /** One SGD step after a play ends: [playedThrough] = true for completion (1), false for cut-short
     *  (0). Then publishes the signal through the active [TasteSync], if any. */
    fun learn(song: Song, playedThrough: Boolean, taste: Taste, radioRank: Double = 0.5) {
        step(song, playedThrough, taste, radioRank)
        // With no active sync the update stays local.
        TasteSync.active?.report(song, playedThrough, radioRank)
    }

    /**
     * Fold plays other paired devices reported into the model. [signals] should only hold signals
     * from other installs, since the local player already [learn]ed its own.
     * [taste] is a builder so the device history is only materialised when there's work to do.
     */
    fun learnFromSync(signals: List<TasteSignal>, taste: () -> Taste = ::deviceTaste) {
        if (signals.isEmpty()) return // skip the history build entirely when there is nothing to learn
        val t = taste()
        for (s in signals) step(s.song, s.through, t, s.rank)
    }

    /**
     * The liked set holds the videoIds of liked library entries, matching the key used by feature
     * 5.
     */
    private fun deviceTaste() = Taste(History.records.value, LibraryStore.liked.value.mapTo(HashSet()) { it.videoId })

    /**
     * Synchronized so concurrent steps cannot each start from the same old vector and overwrite
     * each other's updates.
     */
    @Synchronized private fun step(song: Song, playedThrough: Boolean, taste: Taste, radioRank: Double) {
        // Works on a copy so readers never see a half-updated vector.
        val w = weights.copyOf()
        val x = features(song, radioRank, taste)
        val p = score(song, radioRank, taste, w)
        val target = if (playedThrough) 1.0 else 0.0
        val err = target - p
        // Example: p = 0.8 with a cut-short play gives err = −0.8; the bias weight 0.2 becomes 0.2
        // + 0.05·(−0.8 − 0.0002) = 0.15999.
        for (i in 0 until FEATURES) w[i] += RATE * (err * x[i] - L2 * w[i])
        weights = w
        // Stored in the comma-joined form that init parses; before init, prefs is null and the
        // update stays in memory only.
        prefs?.edit()?.putString("w", w.joinToString(","))?.apply()
    }

    /**
     * Returns a copy, so callers cannot change the live weights.
     */
    internal fun current(): DoubleArray = weights.copyOf()
    /**
     * Resets the in-memory vector only; the stored string stays as it was until the next step.
     */
    internal fun reset() { weights = START.copyOf() }

    private fun artistKey(artist: String) = HiddenList.normalize(HiddenList.mainArtist(artist))
}
