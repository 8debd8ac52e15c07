/*
 * Serializes lyrics to JSON with the repository's json and stores them through writeSealedText on
 * the IO dispatcher.
 */
package com.drameto.data.lyrics

import com.drameto.data.storage.writeSealedText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes [found] as a sealed file to [f]; a failure is returned, not thrown. */
suspend fun LyricsRepository.saveOffline(f: File, found: Lyrics): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
    runCatching { f.writeSealedText(json.encodeToString(Lyrics.Companion.serializer(), found)) }
}
