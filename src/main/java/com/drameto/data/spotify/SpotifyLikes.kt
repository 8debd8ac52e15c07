/*
 * Checks every gate on the caller's thread and returns silently if one fails, then hands the
 * Spotify work to a background coroutine. Inside, a shared mutex runs one request at a time. Each
 * request resolves the song to a Spotify track and sends an add or remove query for its URI.
 */
package com.drameto.data.spotify

import com.drameto.data.DebugLog
import com.drameto.data.model.Song
import com.drameto.data.reco.Recommendations
import com.drameto.data.settings.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Mirrors likes to Spotify when `InterfaceSettings.spotifySaveLikes` is on:
 * liking a track adds it to the signed-in account's Spotify library,
 * unliking removes it. Local songs and songs without a title or artist are
 * skipped, as are tracks that can't be found on Spotify.
 * Fire and forget under a SupervisorJob, serialized on a Mutex. Failures are
 * only logged.
 */
internal object SpotifyLikes {
    private const val TAG = "SpotifyLikes"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later likes, and IO
     * suits the network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A like followed quickly by an unlike is never sent to Spotify at the same time.
     */
    private val order = Mutex()

    fun liked(song: Song, liked: Boolean) {
        if (!AppSettings.ui.value.spotifySaveLikes) return
        val account = SpotifyWebPlayer.account() ?: return
        // Songs whose id has the "local:" prefix can never match a Spotify track.
        if (song.videoId.startsWith("local:")) return
        if (song.title.isBlank() || song.artist.isBlank()) return
        scope.launch {
            order.withLock {
                // Any exception from the lookup or the query ends here and is only logged, so
                // nothing reaches the caller.
                runCatching {
                    // The lookup uses only the main artist, plus the album name and the duration
                    // in milliseconds parsed from the display text.
                    val artist = Recommendations.mainArtist(song.artist)
                    val hit = SpotifyWebPlayer.findTrack(
                        song.title,
                        artist,
                        song.albumName,
                        Recommendations.durationMs(song.durationText),
                        account,
                    )
                    // A null result means no track matched, so no library change is sent.
                    if (hit == null) {
                        DebugLog.d(TAG, "${song.title} isn't on Spotify for certain; not saved there")
                        return@runCatching
                    }
                    SpotifyWebPlayer.query(
                        if (liked) "addToLibrary" else "removeFromLibrary",
                        account,
                        buildJsonObject {
                            putJsonArray("libraryItemUris") { add(JsonPrimitive(hit.uri)) }
                            // The interactionId key is written with a JSON null only when adding;
                            // a removal body carries just the URI array.
                            if (liked) put("interactionId", null as String?)
                        },
                    )
                }.onFailure { DebugLog.w(TAG, "couldn't ${if (liked) "save" else "remove"} ${song.title} on Spotify", it) }
            }
        }
    }
}
