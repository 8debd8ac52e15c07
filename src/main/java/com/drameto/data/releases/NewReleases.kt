/*
 * The artists the user follows (to hear of their new releases): each one's YouTube Music browse
 * id, name, picture and when it was followed. The list is kept as JSON in the "releases"
 * SharedPreferences store and published through followed, newest follow last.
 */
package com.drameto.data.releases

import android.content.Context
import android.content.SharedPreferences
import com.drameto.data.storage.KlangPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Followed artists. */
object NewReleases {
    private const val K_FOLLOWED = "followed"

    private val json = Json { ignoreUnknownKeys = true }
    private var prefs: SharedPreferences? = null

    @Serializable
    data class Followed(
        val browseId: String,
        val name: String,
        val thumbnailUrl: String? = null,
        val followedAt: Long = 0L,
    )

    private val _followed = MutableStateFlow<List<Followed>>(emptyList())
    val followed: StateFlow<List<Followed>> = _followed.asStateFlow()

    fun init(context: Context) {
        prefs(context)
    }

    fun isFollowed(browseId: String): Boolean = _followed.value.any { it.browseId == browseId }

    /** Follows an artist; following one already followed keeps its first date. */
    @Synchronized
    fun follow(context: Context, browseId: String, name: String, thumbnailUrl: String?) {
        prefs(context)
        if (isFollowed(browseId)) return
        save(_followed.value + Followed(browseId, name, thumbnailUrl, System.currentTimeMillis()))
    }

    @Synchronized
    fun unfollow(context: Context, browseId: String) {
        prefs(context)
        if (!isFollowed(browseId)) return
        save(_followed.value.filterNot { it.browseId == browseId })
    }

    /** Opens the store once and loads what it holds. */
    @Synchronized
    private fun prefs(context: Context): SharedPreferences = prefs ?: KlangPrefs.get(context, "releases").also { p ->
        prefs = p
        _followed.value = p.getString(K_FOLLOWED, null)
            ?.let { runCatching { json.decodeFromString(ListSerializer(Followed.serializer()), it) }.getOrNull() }
            ?: emptyList()
    }

    private fun save(list: List<Followed>) {
        _followed.value = list
        prefs?.edit()?.putString(K_FOLLOWED, json.encodeToString(ListSerializer(Followed.serializer()), list))?.apply()
    }
}
