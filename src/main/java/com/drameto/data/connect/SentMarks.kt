/*
 * Keeps, per sender key, the largest sent value seen so far, with one store in memory and one
 * backed by a file. Both guard a HashMap with the instance's monitor, so snapshot and record never
 * interleave, and snapshot returns a copy. The file store reads its map once at construction and
 * rewrites the whole map after each accepted increase.
 */
package com.drameto.data.connect

import kotlinx.serialization.builtins.serializer

/**
 * The newest sent timestamp recorded per sender. A mark only moves forward.
 */
interface SentMarks {
    fun snapshot(): Map<String, Long>

    fun record(from: String, sent: Long)

    /** A process's map, lost on exit. */
    class InMemory : SentMarks {
        private val marks = HashMap<String, Long>()

        @Synchronized
        override fun snapshot(): Map<String, Long> = marks.toMap()

        @Synchronized
        override fun record(from: String, sent: Long) {
            // A sender with no mark compares against Long.MIN_VALUE, so any first value is kept,
            // while equal or older values are ignored.
            if (sent > (marks[from] ?: Long.MIN_VALUE)) marks[from] = sent
        }
    }

    /** One sealed JSON file, rewritten whole on each change. */
    class InFile(private val file: java.io.File) : SentMarks {
        private companion object {
            val json = kotlinx.serialization.json.Json
            val serializer = kotlinx.serialization.builtins.MapSerializer(
                String.serializer(),
                Long.serializer(),
            )
        }

        private val marks: HashMap<String, Long> = HashMap(load())

        /** Reads the stored marks; a missing or unreadable file gives none. */
        private fun load(): Map<String, Long> =
            try {
                if (file.isFile) json.decodeFromString(serializer, com.drameto.data.storage.readSealedText(file)) else emptyMap()
            } catch (e: Exception) {
                emptyMap()
            }

        @Synchronized
        override fun snapshot(): Map<String, Long> = marks.toMap()

        @Synchronized
        override fun record(from: String, sent: Long) {
            if (sent <= (marks[from] ?: Long.MIN_VALUE)) return
            marks[from] = sent
            // Disk failures are swallowed, so the in-memory mark still advances when the write
            // fails.
            runCatching {
                file.parentFile?.mkdirs()
                val tmp = java.io.File(file.path + ".tmp")
                com.drameto.data.storage.writeSealedText(tmp, json.encodeToString(serializer, marks))
                // If the rename fails, the old file is deleted and the rename is tried again.
                if (!tmp.renameTo(file)) {
                    file.delete()
                    tmp.renameTo(file)
                }
            }
        }
    }
}
