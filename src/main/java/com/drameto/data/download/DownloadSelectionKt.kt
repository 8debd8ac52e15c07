/*
 * Sorts a song list's valid, distinct video ids into sets by their state in one snapshot of
 * download entries keyed by id.
 */
@file:JvmName("DownloadSelectionKt")

package com.drameto.data.download

import com.drameto.data.isYouTubeId
import com.drameto.data.model.Song

fun downloadSelection(
    songs: List<Song>,
    entries: Map<String, DownloadEntry>,
): DownloadSelection {
    // distinctBy keeps the first song for each id, so a repeated id appears once in wanted.
    val wanted = songs.filter { isYouTubeId(it.videoId) }.distinctBy { it.videoId }
    val ids = wanted.map { it.videoId }
    return DownloadSelection(
        wanted = wanted,
        stored = ids.filterTo(mutableSetOf()) { it in entries },
        active = ids.filterTo(mutableSetOf()) {
            entries[it]?.state == DownloadState.QUEUED ||
                entries[it]?.state == DownloadState.DOWNLOADING
        },
        complete = ids.filterTo(mutableSetOf()) { entries[it]?.state == DownloadState.DONE },
    )
}
