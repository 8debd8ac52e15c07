package com.drameto.data.library

import com.drameto.data.DebugLog
import com.drameto.data.SavedFile
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.onEach

/** Marks the file dirty on each library change and writes it once changes settle for 800 ms. */
suspend fun saveLibraryOnChange(f: SavedFile): Unit = LibraryStore.doc
    .drop(1).onEach { f.dirty = true }.debounce(800L)
    .collect { d ->
        runCatching { f.write(LibraryStore.json.encodeToString(LibraryDocument.serializer(), d)) }
            .onFailure { e -> DebugLog.w("LibraryStore", "Couldn't save the library", e) }
    }
