/*
 * Keeps one stamped snapshot of generated mixes per screen key, persisted as JSON, and republishes
 * it to observers as StateFlows of DailyMixes.Mix. init loads each key's stored snapshot, save
 * stamps and publishes a new one and then writes it, and due tells callers when to regenerate. For
 * each key, saved holds the stamped snapshot and shown holds the converted list, and publish
 * always sets both together.
 */
package com.drameto.data.history

import android.content.Context
import android.content.SharedPreferences
import com.drameto.data.model.Song
import com.drameto.data.storage.KlangPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Holds a set of mixes per screen and keeps it until [due] says it should be remade.
 *
 * Two screens use this (Genres and Discover), each under its own key. The sets are
 * persisted in the "home_mixes" prefs from [KlangPrefs].
 */
object MixSnapshots {

    /** Half a day. */
    const val KEEP_MS = 12L * 60 * 60 * 1_000

    const val GENRES = "genres"
    const val DISCOVER = "discover"

    @Serializable
    data class Saved(val madeAt: Long, val mixes: List<SavedMix>)

    @Serializable
    data class SavedMix(val id: String, val title: String, val subtitle: String, val songs: List<Song>)

    /**
     * Stored JSON with extra fields still decodes here, rather than failing and being treated as
     * missing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Set in init(); saves before that only update the in-memory state.
    private var prefs: SharedPreferences? = null

    /**
     * Only these two keys exist, so every public method throws NoSuchElementException through
     * getValue for any other key.
     */
    private val saved = mapOf(
        GENRES to MutableStateFlow<Saved?>(null),
        DISCOVER to MutableStateFlow<Saved?>(null),
    )

    /** What the screen shows. */
    private val shown = mapOf(
        GENRES to MutableStateFlow<List<DailyMixes.Mix>>(emptyList()),
        DISCOVER to MutableStateFlow<List<DailyMixes.Mix>>(emptyList()),
    )

    /** Opens the prefs and publishes whatever sets were stored; unreadable ones count as missing. */
    fun init(context: Context) {
        val p = KlangPrefs.get(context, "home_mixes")
        prefs = p
        for (key in saved.keys) {
            publish(key, p.getString(key, null)?.let {
                // A decode failure becomes null, so that key shows an empty list and due reports
                // true.
                runCatching { json.decodeFromString(Saved.serializer(), it) }.getOrNull()
            })
        }
    }

    fun mixes(key: String): StateFlow<List<DailyMixes.Mix>> = shown.getValue(key).asStateFlow()

    /** When this set was made, or null if it never was. */
    fun madeAt(key: String): Long? = saved.getValue(key).value?.madeAt

    /**
     * True when there is no saved set, it is empty, it is [KEEP_MS] old or stamped in the
     * future, or [ids] holds an id the saved set lacks.
     */
    fun due(key: String, ids: Collection<String>, nowMs: Long = System.currentTimeMillis()): Boolean =
        due(saved.getValue(key).value, ids, nowMs)

    /** The same condition, with the saved state passed in. */
    internal fun due(s: Saved?, ids: Collection<String>, nowMs: Long): Boolean =
        s == null || s.mixes.isEmpty() ||
            nowMs - s.madeAt >= KEEP_MS || nowMs < s.madeAt ||
            s.mixes.map { it.id }.toHashSet().let { have -> ids.any { it !in have } }

    /** Stores the set, stamped with [nowMs], and publishes it. */
    fun save(key: String, mixes: List<DailyMixes.Mix>, nowMs: Long = System.currentTimeMillis()) {
        // This stamp drives due: a set saved at 0 becomes due at 43,200,000 (KEEP_MS), and it is
        // also due at once if the clock later reads below 0.
        val s = Saved(nowMs, mixes.map { SavedMix(it.id, it.title, it.subtitle, it.songs) })
        // Publishing comes before the write, so observers update even when prefs is still null.
        publish(key, s)
        prefs?.edit()?.putString(key, json.encodeToString(Saved.serializer(), s))?.apply()
    }

    private fun publish(key: String, s: Saved?) {
        saved.getValue(key).value = s
        // Builds new Mix objects from the saved form, and a null snapshot yields an empty list.
        shown.getValue(key).value = (s?.mixes ?: emptyList()).map {
            DailyMixes.Mix(it.id, it.title, it.subtitle, it.songs)
        }
    }
}
