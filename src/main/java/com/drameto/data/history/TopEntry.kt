package com.drameto.data.history

import com.drameto.data.model.Song

/** Una entrada del top. */
data class TopEntry(
    val key: String,
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    val plays: Int,
    val listenedMs: Long,
    /** Canción asociada; puede ser null. */
    val song: Song?,
)
