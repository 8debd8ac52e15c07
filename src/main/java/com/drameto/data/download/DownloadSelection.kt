package com.drameto.data.download

import com.drameto.data.model.Song

/** Projection of a song list onto one snapshot of download entries. */
data class DownloadSelection(
    val wanted: List<Song>,
    val stored: Set<String>,
    val active: Set<String>,
    val complete: Set<String>,
)
