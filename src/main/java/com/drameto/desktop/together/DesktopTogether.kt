/*
 * Cleans the artwork URL of a song received from a room before it is used. Only https URLs whose
 * host is a listed artwork host or a subdomain of one keep their URL.
 */
package com.drameto.desktop.together

import com.drameto.data.model.Song
import com.drameto.playback.ArtworkHosts
import java.net.URI

// A remote song's artwork URL is untrusted. Only an https:// URL on a known
// artwork host passes; anything else is replaced with null.
internal fun roomArtwork(url: String?): String? {
    // An unparsable URL, a null URL or a non-https scheme all end in null.
    val host = runCatching { URI(url ?: return null) }.getOrNull()
        ?.takeIf { it.scheme?.lowercase() == "https" }?.host?.lowercase() ?: return null
    // The leading dot means "sub.H" passes for a listed host H, while "xH" does not.
    return url.takeIf { ArtworkHosts.any { host == it || host.endsWith(".$it") } }
}

// A song received from a room, with its artwork URL filtered through roomArtwork.
internal fun fromRoom(song: Song): Song =
    song.copy(thumbnailUrl = roomArtwork(song.thumbnailUrl))
