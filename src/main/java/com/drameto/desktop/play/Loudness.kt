/*
 * Finds a video's loudness and turns it into a gain. dbFor checks LoudnessStore, else calls
 * Innertube.player with two clients in turn, reads each response with parse and stores the first
 * value found; gainDb negates that value, adds the offset and caps it at the maximum gain.
 */
package com.drameto.desktop.play

import com.drameto.data.LoudnessStore
import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.PlayerClient
import com.drameto.data.settings.VolumeLevel
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Per-video loudness lookup and the gain derived from it, with results cached in [LoudnessStore].
 */
object Loudness {
    /**
     * Pure mapping of stored loudness to a gain in dB: [VolumeLevel.offsetDb] shifts the target and
     * [VolumeLevel.maxGainDb] caps the boost.
     */
    fun gainDb(loudnessDb: Double, level: VolumeLevel): Double =
        (-loudnessDb + level.offsetDb).coerceAtMost(level.maxGainDb)

    /**
     * Pull "loudnessDb" from one client's /player response: playerConfig.audioConfig first, else the
     * first audio entry of adaptiveFormats that carries it. Malformed shapes yield null.
     */
    fun parse(response: JsonObject): Double? =
        runCatching {
            // Each path has its own runCatching because jsonObject and jsonArray throw on a wrong
            // element type, so a failure here falls through to the second path.
            response["playerConfig"]?.jsonObject?.get("audioConfig")?.jsonObject
                ?.get("loudnessDb")?.jsonPrimitive?.doubleOrNull
        }.getOrNull() ?: runCatching {
            // The first audio format holding a loudnessDb key wins; a non-numeric value there
            // yields null without checking later formats.
            response["streamingData"]?.jsonObject?.get("adaptiveFormats")?.jsonArray
                ?.map { it.jsonObject }
                ?.firstOrNull { it["mimeType"]?.jsonPrimitive?.content?.startsWith("audio/") == true && it["loudnessDb"] != null }
                ?.get("loudnessDb")?.jsonPrimitive?.doubleOrNull
        }.getOrNull()

    /** Cached value first, else probes the player endpoint with each client in turn and caches the first hit. */
    suspend fun dbFor(videoId: String): Double? {
        LoudnessStore.get(videoId)?.let { return it }
        for (client in listOf(PlayerClient.ANDROID_VR, PlayerClient.WEB_REMIX)) {
            try {
                val db = parse(Innertube.player(videoId, client))
                if (db != null) {
                    LoudnessStore.put(videoId, db)
                    return db
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation stops the loop instead of moving on to the next client.
                throw e
            } catch (e: Exception) {
                // try the next client
            }
        }
        // Failures are not cached, so a later call probes both clients again.
        return null
    }
}
