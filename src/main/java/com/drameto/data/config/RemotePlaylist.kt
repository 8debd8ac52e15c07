/*
 * Plain value record pairing playlist id and title with browse id and optional artwork.
 */
package com.drameto.data.config

data class RemotePlaylist(
    val id: String,
    val title: String,
    val browseId: String,
    val artwork: String?,
)
