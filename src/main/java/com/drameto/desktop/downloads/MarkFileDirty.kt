package com.drameto.desktop.downloads

import com.drameto.data.SavedFile
import com.drameto.data.download.DownloadEntry

// Flags the saved file as changed whenever the entries change
internal fun markFileDirty(f: SavedFile): suspend (Map<String, DownloadEntry>) -> Unit = { f.dirty = true }
