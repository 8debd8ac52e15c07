package com.drameto.data.library

import kotlinx.serialization.Serializable

/**
 * Wire / on-disk shape of the local library. Every field has a default, so a
 * document that lacks a key still loads with an empty collection in its place.
 */
@Serializable
internal data class LibraryDocument(
    val liked: List<SongRef> = emptyList(),
    val playlists: List<LocalPlaylist> = emptyList(),
    val disliked: Set<String> = emptySet(),
    val savedLists: List<SavedList> = emptyList(),
    val hiddenSongs: List<HiddenSong> = emptyList(),
    val hiddenArtists: List<HiddenArtist> = emptyList(),
    val smartPlaylists: List<SmartPlaylist> = emptyList(),
    val youtubeSkip: Set<String> = emptySet(),
    val youtubeUnreported: Set<String> = emptySet(),
    val spotifySkip: Set<String> = emptySet(),
)
