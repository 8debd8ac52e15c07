/*
 * Keeps per-key engagement counts that halve every 14 days, loading them from prefs in init and
 * writing them back on record. Records are parsed from "count|timestampMs" strings into the state
 * map, which is exposed as counts. record decays a key's count to now, adds one and saves the
 * result. weight decays a count the same way and maps it into [0,1).
 */
package com.drameto.data.reco

import android.content.Context
import android.content.SharedPreferences
import com.drameto.data.storage.KlangPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.pow

/**
 * Per-key engagement counts that decay over time, persisted in prefs as "count|timestampMs".
 */
object HomeEngagement {

    // Counts decay with a half-life of two weeks.
    private const val HALF_LIFE_DAYS = 14.0
    /**
     * Milliseconds per day, used to turn elapsed milliseconds into fractional days.
     */
    private const val DAY = 86_400_000.0

    /**
     * Null until init runs, so a record before init changes only the in-memory map.
     */
    private var prefs: SharedPreferences? = null

    /** shelfKey → (engagement weight, last event wall-clock ms). */
    private val state = MutableStateFlow<Map<String, Pair<Double, Long>>>(emptyMap())
    val counts: StateFlow<Map<String, Pair<Double, Long>>> = state.asStateFlow()

    fun init(context: Context) {
        val p = KlangPrefs.get(context, "home_engagement")
        prefs = p
        // Values that are not strings, or whose count or timestamp fails to parse, are skipped
        // rather than failing the load.
        state.value = p.all.mapNotNull { (k, v) ->
            val s = v as? String ?: return@mapNotNull null
            val parts = s.split('|')
            val n = parts.getOrNull(0)?.toDoubleOrNull() ?: return@mapNotNull null
            val at = parts.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
            k to (n to at)
        }.toMap()
    }

    // Adds one event on top of the decayed count and stamps it with nowMs.
    fun record(key: String, nowMs: Long = System.currentTimeMillis()) {
        // Example: a count of 4 stamped 14 days ago decays to 2, and this event makes it 3.
        val n = decayed(state.value[key], nowMs) + 1.0
        // A new map is assigned so that collectors of counts see the change.
        state.value = state.value + (key to (n to nowMs))
        prefs?.edit()?.putString(key, "$n|$nowMs")?.apply()
    }

    /** Suppression weight in [0,1) for [shelfKey]; 0 when untouched. */
    fun weight(key: String, counts: Map<String, Pair<Double, Long>> = state.value, nowMs: Long = System.currentTimeMillis()): Double =
        weightOf(decayed(counts[key], nowMs))

    /** Maps a decayed count onto [0,1), saturating as the count grows. */
    internal fun weightOf(n: Double) = 1.0 - kotlin.math.exp(-n / 6.0)

    internal fun decayed(entry: Pair<Double, Long>?, nowMs: Long): Double {
        if (entry == null) return 0.0
        val (n, at) = entry
        // Clamped at zero so an entry stamped after nowMs is never scaled above its stored count.
        val days = ((nowMs - at) / DAY).coerceAtLeast(0.0)
        // Example: 28 days is two half-lives, so n becomes n × 0.25.
        return n * 0.5.pow(days / HALF_LIFE_DAYS)
    }

    /** Prefs key for a home shelf. */
    fun shelfKey(title: String): String = "shelf:${title.trim().lowercase()}"
}
