/*
 * Loads a whole account playlist from one browse call plus its continuation pages, and throws when
 * the response holds no playlist shelf.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.PlaylistPrivacy
import com.drameto.data.model.Song
import kotlinx.serialization.json.JsonObject

/**
 * A playlist fetched from the account: its title and privacy are read from the same browse response
 * as the first page of songs, and the later pages are appended, de-duplicated by video id.
 */
suspend fun MusicRepository.remotePlaylist(playlistId: String): RemotePlaylist {
    // Makes the id carry one VL prefix whether or not the caller passed it: "PL1" and "VLPL1" both
    // become "VLPL1".
    val id = "VL" + playlistId.removePrefix("VL")
    val response = Innertube.browse(id)
    val page = InnertubeParser.parsePlaylistShelf(response)
        ?: error("no playlist on the page")
    // A missing header gives an empty title instead of failing.
    val name = InnertubeParser.parseBrowseHeader(response)?.title.orEmpty()
    val privacy = InnertubeParser.parsePlaylistPrivacy(response)
    val songs = (page.songs + laterPages(page.continuation)).distinctBy { it.videoId }
    return RemotePlaylist(name, privacy, songs)
}
