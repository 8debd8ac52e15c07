/*
 * Checks whether a video is broadcasting live and, if so, keeps its HLS playlist URL for an hour.
 * prepare reads the cache through url, then asks Innertube for player responses, trying one client
 * after another. hlsIn pulls the live HLS URL out of each reply. A hit is stored in found and its
 * id is added to ids for observers. mightBeLive is only a guess from episode metadata and makes no
 * network request.
 */
package com.drameto.data.podcasts

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.PlayerClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Resolves currently-live YouTube episodes to an HLS playlist URL and caches
 * the result for a limited time.
 */
object LiveEpisodes {
    /**
     * 60 × 60 × 1000 ms, one hour.
     */
    private const val KEEP_MS = 60L * 60 * 1000

    /** videoId → (timestamp, HLS URL) */
    internal val found = ConcurrentHashMap<String, Pair<Long, String>>()
    internal val _ids = MutableStateFlow<Set<String>>(emptySet())
    /** Ids that have been resolved as live. */
    val ids: StateFlow<Set<String>> = _ids

    /**
     * Expired entries stay in the map but are ignored. For example, an entry stored at time 0 is
     * still returned at 3,599,999 ms and is null at 3,600,000 ms.
     */
    fun url(videoId: String): String? =
        found[videoId]?.takeIf { System.currentTimeMillis() - it.first < KEEP_MS }?.second

    fun isLive(videoId: String): Boolean = url(videoId) != null

    /** True for episodes marked LIVE, or playable episodes whose duration is
     *  missing/blank. */
    fun mightBeLive(e: PodcastEpisode): Boolean =
        e.availability == EpisodeAvailability.LIVE ||
            e.availability == EpisodeAvailability.PLAYABLE &&
            e.durationText.isNullOrBlank()

    /** Current HLS URL for a player response, or null if it isn't live. */
    internal fun hlsIn(player: JsonObject): String? {
        // A missing isLive field, or one that is not a primitive, counts as not live.
        val live = ((player["videoDetails"] as? JsonObject)
            ?.get("isLive") as? JsonPrimitive)?.contentOrNull == "true"
        if (!live) return null
        // A blank manifest URL becomes null, so a live video without HLS is treated as not live.
        return ((player["streamingData"] as? JsonObject)
            ?.get("hlsManifestUrl") as? JsonPrimitive)?.contentOrNull
            ?.takeIf { it.isNotBlank() }
    }

    /** If [videoId] is currently live, return an HLS URL that plays now.
     *  Null = not live or unknown. */
    suspend fun prepare(videoId: String): String? {
        url(videoId)?.let { return it }
        return withContext(Dispatchers.IO) {
            // First client that yields a live HLS URL wins; failures are skipped.
            val hls = listOf(PlayerClient.IOS, PlayerClient.ANDROID_VR, PlayerClient.ANDROID)
                .firstNotNullOfOrNull { runCatching { hlsIn(Innertube.player(videoId, it)) }.getOrNull() }
            if (hls != null) {
                found[videoId] = System.currentTimeMillis() to hls
                // A new set is assigned so the StateFlow publishes the change. Re-adding an id
                // that is already present leaves the value equal, so nothing is emitted.
                _ids.update { it + videoId }
            }
            // Null when every client fails or reports not live. Nothing is cached then, so the
            // next call tries again.
            hls
        }
    }
}
