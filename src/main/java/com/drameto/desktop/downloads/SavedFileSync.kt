/*
 * Marks the saved file dirty on every entry change after the current one, then writes only the
 * latest map once changes pause for 500 ms.
 */
package com.drameto.desktop.downloads

import com.drameto.data.SavedFile
import com.drameto.data.download.DownloadEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.onEach

/** Keep the download entries mirrored in [f], debounced. */
internal suspend fun CoroutineScope.syncSavedFile(f: SavedFile) {
    val collector: FlowCollector<Map<String, DownloadEntry>> = SavedFileWriter(this, f)
    // onEach sits before debounce, so values that debounce drops still set the dirty flag.
    DesktopDownloads._entries
        .drop(1) // skip the current value, only later changes are written
        .onEach(markFileDirty(f))
        .debounce(500)
        .collect(collector)
}
