package com.drameto.data.library

import com.drameto.data.DebugLog
import com.drameto.data.SavedFile
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onEach

/** Marks the file dirty on each library change and writes it once changes settle for 800 ms. */
internal suspend fun saveLibraryOnChange(f: SavedFile, loaded: LibraryDocument): Unit = LibraryStore.doc
    .dropWhile { it === loaded }.onEach { f.dirty = true }.debounce(800L)
    .collect { d ->
        runCatching { f.write(LibraryStore.json.encodeToString(LibraryDocument.serializer(), d)) }
            .onFailure { e -> DebugLog.w("LibraryStore", "Couldn't save the library", e) }
    }
