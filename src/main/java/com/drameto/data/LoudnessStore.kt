/*
 * Remembers each song's loudness (the player's loudnessDb) once it has been probed, so volume
 * normalization need not ask the player endpoint again. Kept in the "loudness" preferences.
 */
package com.drameto.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Loudness per video id, in dB. Before [init], gets miss and puts are kept in memory only.
 */
object LoudnessStore {
    private val cache = java.util.concurrent.ConcurrentHashMap<String, Double>()
    @Volatile
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("loudness", Context.MODE_PRIVATE)
    }

    /** The stored loudness of [videoId], or null when it was never probed. */
    fun get(videoId: String): Double? =
        cache[videoId] ?: prefs?.getString(videoId, null)?.toDoubleOrNull()?.also { cache[videoId] = it }

    fun put(videoId: String, db: Double) {
        cache[videoId] = db
        prefs?.edit()?.putString(videoId, db.toString())?.apply()
    }
}
