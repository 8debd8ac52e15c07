/*
 * Keeps the home picks as one time-stamped JSON string under "picks" in the home_picks
 * preferences; save overwrites it, load reads it back, and both swallow failures.
 */
package com.drameto.desktop.ui

import android.content.SharedPreferences
import com.drameto.data.model.Song
import com.drameto.data.storage.KlangPrefs
import com.drameto.desktop.appContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString

/**
 * What the home screen showed last, kept across launches in [KlangPrefs].
 */
object PickStore {

    @Serializable
    private data class Saved(val madeAt: Long, val songs: List<Song>)

    /**
     * Extra keys in the stored JSON are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val prefs: SharedPreferences get() = KlangPrefs.get(appContext, "home_picks")

    /** The saved picks and when they were made, or null if there were none or they can't be read. */
    fun load(): Pair<Long, List<Song>>? = runCatching {
        // A missing key gives null, and unreadable JSON throws, which runCatching also turns into
        // null.
        prefs.getString("picks", null)?.let { json.decodeFromString<Saved>(it) }?.let {
            it.madeAt to it.songs
        }
    }.getOrNull()

    fun save(songs: List<Song>) {
        runCatching {
            // apply writes to disk in the background.
            prefs.edit().putString("picks", json.encodeToString(Saved(System.currentTimeMillis(), songs))).apply()
        }
    }
}
