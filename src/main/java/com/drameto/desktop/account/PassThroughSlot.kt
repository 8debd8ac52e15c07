/*
 * Keeps one JSON value in an encrypted file and exposes it both as a StateFlow and as a
 * ServiceSlot, whose getter reads the flow and whose setter is restore. The file is read once at
 * construction. Every later change, including clear, goes through restore, which updates the disk
 * first and then the flow.
 */
package com.drameto.desktop.account

import com.drameto.data.accountsync.ServiceSlot
import com.drameto.data.sync.VaultCipher
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** A [ServiceSlot] with pass-through persistence: stores the JSON value on disk verbatim, with no
 *  type-specific logic. The at-rest file is encrypted by [cipher]. */
class PassThroughSlot(
    key: String,
    private val file: File,
    private val cipher: VaultCipher,
) {
    private val _value = MutableStateFlow(load())
    val value: StateFlow<JsonElement?> = _value.asStateFlow()
    /** The slot adapter: reads the current JSON, and writes it back (persist). */
    val slot = ServiceSlot(key, { _value.value }, ::restore, value)

    /**
     * A missing file, a failed read, a failed decryption and invalid JSON all give null, so a
     * corrupt file looks the same as an empty slot.
     */
    private fun load(): JsonElement? = runCatching {
        if (!file.isFile) null else Json.parseToJsonElement(cipher.open(file.readBytes()).toString(Charsets.UTF_8))
    }.getOrNull()

    /** Clears this slot's in-memory and on-disk state. */
    fun clear() = restore(null)

    @Synchronized
    private fun restore(v: JsonElement?) {
        if (v == null) file.delete() else {
            file.absoluteFile.parentFile?.mkdirs()
            // Write to a sibling temp file, then rename onto the target so partial writes are never
            // observed. If the rename fails, delete the target and retry once.
            val tmp = File(file.path + ".tmp")
            tmp.writeBytes(cipher.seal(v.toString().toByteArray(Charsets.UTF_8)))
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        }
        // Runs only after the disk step returns. If sealing or writing throws, the flow keeps its
        // previous value.
        _value.value = v
    }
}
