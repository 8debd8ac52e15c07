package com.drameto.data

import com.drameto.data.model.PlaylistPrivacy
import com.drameto.data.model.Song

/** A remote playlist: its title, privacy and songs. */
class RemotePlaylist(val title: String, val privacy: PlaylistPrivacy?, val songs: List<Song>)
