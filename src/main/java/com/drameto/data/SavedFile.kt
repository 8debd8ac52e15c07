/*
 * Wraps one file stored through `SealedFile`. Reads return an empty value for a missing file and
 * move an unreadable file aside. Writes are serialized by a single lock and reset the dirty flag.
 * Callers set `dirty` after changing in-memory state and later call a `flushIfDirty` variant,
 * which writes only while `dirty` is set and logs failures instead of throwing.
 */
package com.drameto.data

import com.drameto.data.storage.SealedFile
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader

/**
 * A small file kept as one sealed file (see [SealedFile]). Reads move a file that can't be read aside
 * instead of losing it and start empty; writes go through one lock and clear [dirty].
 *
 * Debounced saves (mutate often, write rarely):
 *
 * ```
 * // mutating function:
 * store = store.copy(...)
 * SAVER.dirty = true
 * // ...later:
 * SAVER.flushIfDirty { serialize(store) }
 * ```
 */
class SavedFile(val file: File, private val tag: String) {
    /**
     * Guards writes only; reads are not synchronized against them.
     */
    private val lock = Any()

    /** True when the content the file should hold has changed; cleared after a successful write. */
    @Volatile
    var dirty = false

    /** The file decoded with [decode] — or [empty] when it's missing or unreadable. */
    fun <T> read(empty: T, decode: (String) -> T): T =
        readWith(empty) { InputStreamReader(it, Charsets.UTF_8).buffered().readText().let(decode) }

    /**
     * Like [read], but streams the content through [decode] instead of reading the whole file into one String first.
     */
    fun <T> readWith(empty: T, decode: (InputStream) -> T): T {
        if (!file.exists()) return empty
        return try {
            SealedFile.openStream(file).buffered().use { decode(it) }
        } catch (e: Exception) {
            // Unreadable: set it aside (if the rename works), log where the original is, and start empty.
            val aside = File(file.parentFile, "${file.name}.broken-${System.currentTimeMillis()}")
            // `renameTo` may return false or throw. Either way `kept` is false and the broken file
            // stays where it is.
            val kept = runCatching { file.renameTo(aside) }.getOrDefault(false)
            DebugLog.w(tag, "Couldn't read ${file.name} (${e.javaClass.simpleName}); " +
                if (kept) "kept it as ${aside.name} and started empty" else "left it and started empty")
            empty
        }
    }

    /** Writes [text] as UTF-8 through [writeWith]. */
    fun write(text: String) = writeWith { it.write(text.toByteArray(Charsets.UTF_8)) }

    /** Like [write], but the caller streams its content into a buffered sink — no in-memory String of it. */
    fun writeWith(content: (java.io.OutputStream) -> Unit) {
        synchronized(lock) {
            // Cleared before the content is taken, so a change made while it is being written
            // sets `dirty` again and the next flush writes it.
            dirty = false
            try {
                SealedFile.write(file) { out ->
                    val buffered = out.buffered()
                    content(buffered)
                    // Flushes inside the block so buffered bytes reach `SealedFile`'s stream before
                    // `SealedFile.write` returns.
                    buffered.flush()
                }
            } catch (e: Throwable) {
                // A failed write leaves `dirty` set for the next flush.
                dirty = true
                throw e
            }
        }
    }

    /** Writes [text] right now if [dirty] is set; logs — never throws — on failure. */
    fun flushIfDirty(text: () -> String) {
        if (!dirty) return
        // `runCatching` also catches exceptions from `text()` itself, so a failing serializer is
        // logged rather than thrown.
        // The text is taken inside the write, after `dirty` is cleared (see [writeWith]).
        runCatching { writeWith { it.write(text().toByteArray(Charsets.UTF_8)) } }.onFailure {
            DebugLog.w(tag, "Couldn't save ${file.name}: ${it.message}")
        }
    }

    /** Like [flushIfDirty], but streams the content through a buffered sink (see [writeWith]). */
    fun flushIfDirtyWith(content: (java.io.OutputStream) -> Unit) {
        if (!dirty) return
        runCatching { writeWith(content) }.onFailure {
            DebugLog.w(tag, "Couldn't save ${file.name}: ${it.message}")
        }
    }
}
