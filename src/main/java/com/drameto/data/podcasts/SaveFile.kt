/*
 * Persists Saved state by writing a sibling .tmp file, then replacing the target with it.
 */
package com.drameto.data.podcasts

import com.drameto.data.replaceFile
import com.drameto.data.storage.writeSealedText
import java.io.File

internal fun saveFile(f: File, s: Podcasts.Saved) {
    // Exceptions are swallowed, and the caller gets no signal of failure.
    runCatching {
        val tmp = File(f.parentFile, "${f.name}.tmp")
        writeSealedText(tmp, Podcasts.json.encodeToString(Podcasts.Saved.serializer(), s))
        replaceFile(tmp, f)
    }
}
