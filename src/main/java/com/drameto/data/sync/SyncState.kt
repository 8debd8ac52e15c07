/*
 * Holds sync's persistent state in memory, loaded once at construction and guarded by this
 * instance's monitor. Reads go through the getters or read; writes go through edit, bind or clear.
 * Each save writes the whole state as sealed JSON to a temp sibling, fsyncs it and moves it over
 * the target.
 */
package com.drameto.data.sync

import com.drameto.data.storage.SealedFile
import com.drameto.data.storage.SealedOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

/**
 * Everything sync needs to survive a crash, persisted atomically: staged to a temp file and
 * renamed over the target, with every write going through [edit].
 */
class SyncState(private val file: File) {
    private val data: SyncStateData = load()

    private val temp: File get() = File(file.absoluteFile.parentFile, "${file.name}.tmp")

    val cursor: Long get() = synchronized(this) { data.cursor }
    /**
     * Copies the values, so callers get a snapshot that later edits do not change.
     */
    val outbox: List<OutboxEntry> get() = synchronized(this) { data.outbox.values.toList() }
    val clock: Hlc? get() = synchronized(this) { data.clock }

    fun item(collection: String, id: String): ItemMeta? = synchronized(this) {
        data.items[key(collection, id)]
    }

    /** Every mutation goes through here, under the lock, and is saved before it returns. */
    internal fun <T> edit(block: (SyncStateData) -> T): T = synchronized(this) {
        // The save runs after the block, still under the lock, so no other edit can interleave
        // with it.
        block(data).also { save() }
    }

    internal fun <T> read(block: (SyncStateData) -> T): T = synchronized(this) { block(data) }

    /** Bind the state to [owner]; a different owner resets everything first. */
    internal fun bind(owner: String) = synchronized(this) {
        // The same owner is a no-op with no save; reset clears the owner to null before it is set
        // here.
        if (data.owner != owner) {
            reset()
            data.owner = owner
            save()
        }
    }

    // Every journal resets together.
    private fun reset() {
        data.cursor = 0
        data.outbox.clear()
        data.items.clear()
        data.echoes.clear()
        data.owner = null
        data.idGen = 0
        data.pulledGen = 0
        data.floorAt = Long.MAX_VALUE
        data.floorGen = 0
    }

    /** Forget everything and delete the state file and its temp sibling, under the same lock. */
    fun clear() {
        // Nothing is saved; with the file gone, the next load starts from empty state.
        synchronized(this) {
            reset()
            file.delete()
            temp.delete()
        }
    }

    private fun load(): SyncStateData {
        // A missing file, or any failure to read or decode it, yields fresh default state.
        if (!file.isFile) return SyncStateData()
        return try {
            json.decodeFromString(SyncStateData.serializer(), SealedFile.readText(file))
        } catch (_: Exception) {
            // An unreadable file starts over from empty state.
            SyncStateData()
        }
    }

    private fun save() {
        file.absoluteFile.parentFile?.mkdirs()
        val bytes = json.encodeToString(SyncStateData.serializer(), data).toByteArray()
        // Ciphertext to a temp sibling, fsync it, then rename it over the target, atomically
        // where the file system supports it.
        SealedOutputStream(temp).use { it.write(bytes) }
        // Syncs the temp file's bytes to disk before the move makes them the target.
        RandomAccessFile(temp, "rw").use { it.fd.sync() }
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            // Without atomic move support the replace still happens, but not as a single step.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        /**
         * Unknown keys in a stored file are skipped rather than failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        fun key(collection: String, id: String) = "${collection}:${id}"
    }
}
