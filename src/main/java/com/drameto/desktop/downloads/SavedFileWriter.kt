/*
 * Serializes each emitted map of download entries to JSON and writes it to the saved file.
 */
package com.drameto.desktop.downloads

import com.drameto.data.SavedFile
import com.drameto.data.download.DownloadEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class SavedFileWriter(private val scope: CoroutineScope, private val file: SavedFile) :
    FlowCollector<Map<String, DownloadEntry>> {
    override suspend fun emit(value: Map<String, DownloadEntry>) {
        // runCatching swallows any encoding or write failure, so collection continues after a
        // failed write.
        runCatching { file.write(DesktopDownloads.json.encodeToString(DesktopDownloads.serializer, value)) }
    }
}
