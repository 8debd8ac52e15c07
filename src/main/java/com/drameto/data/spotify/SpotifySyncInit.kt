/*
 * Loads the sealed save file into SpotifySync's shared state: the match cache, the mixes and the
 * status's last sync time.
 */
package com.drameto.data.spotify

import com.drameto.data.storage.readSealedText
import java.io.File
import kotlinx.coroutines.flow.update

/** Restores the saved matches, mixes and last sync time; an unreadable file is ignored. */
internal suspend fun restoreSaved(f: File) {
    val saved = runCatching {
        SpotifySync.json.decodeFromString(SpotifySync.Saved.serializer(), f.readSealedText())
    }.getOrNull() ?: return
    // Merges rather than replaces, so cached URIs missing from the file stay, and saved entries
    // win on equal URIs.
    SpotifySync.found.putAll(saved.found)
    SpotifySync._mixes.value = saved.mixes
    SpotifySync._status.update { it.copy(lastSynced = saved.lastSynced) }
}
