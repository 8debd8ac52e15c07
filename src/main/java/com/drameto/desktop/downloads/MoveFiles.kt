/*
 * Relocates finished downloads' files into a directory and updates their entries to match.
 */
package com.drameto.desktop.downloads

import com.drameto.data.download.DownloadState

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Move every finished file into [dir], rewriting the entry paths. */
internal suspend fun CoroutineScope.moveFiles(dir: File) {
    dir.mkdirs()
    // Reads one snapshot; only DONE entries with a safe video id move.
    val done = DesktopDownloads._entries.value.values
        .filter { it.state == DownloadState.DONE && DesktopDownloads.safe(it.song.videoId) }
    for (e in done) {
        val p = e.path?.let { DesktopDownloads.move(File(it), dir) }
        val a = e.artPath?.let { DesktopDownloads.move(File(it), dir) }
        DesktopDownloads.update(e.song.videoId) {
            // Entries without a path or art path keep their existing value.
            it.copy(
                path = p ?: it.path,
                artPath = a ?: it.artPath,
            )
        }
    }
}
