/*
 * Persists the state a Mirror last agreed on as a sealed JSON object in one file. The file is
 * loaded once at construction. Every public method locks the instance, which is the same monitor
 * Mirror takes around its read-then-update steps. update changes the in-memory map and then
 * rewrites the whole file through a temp file and an atomic move.
 */
package com.drameto.data.sync

import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The last accounted state of a [Mirror]'s store, persisted as sealed JSON in [file].
 * An unreadable file loads as an empty baseline.
 */
class MirrorBaseline(private val file: File) {

    private val json = Json
    private var values: MutableMap<String, JsonElement> = load()

    private fun load(): MutableMap<String, JsonElement> = try {
        // Any exception while reading or parsing yields an empty baseline. The next capture then
        // treats every store key as new.
        if (file.isFile) LinkedHashMap(json.parseToJsonElement(file.readSealedText()).jsonObject) else LinkedHashMap()
    } catch (_: Exception) {
        LinkedHashMap()
    }

    @Synchronized
    fun snapshot(): Map<String, JsonElement> = LinkedHashMap(values)

    @Synchronized
    fun get(key: String): JsonElement? = values[key]

    /** Applies upserts and deletes to the baseline and persists it; does nothing if both are empty. */
    @Synchronized
    fun update(upserts: Map<String, JsonElement>, deletes: Collection<String>) {
        if (upserts.isEmpty() && deletes.isEmpty()) return
        values.putAll(upserts)
        // Deletes run after upserts, so a key present in both ends up removed.
        for (key in deletes) values.remove(key)
        save()
    }

    /** Drops every entry and deletes the file. */
    @Synchronized
    fun clear() {
        values = LinkedHashMap()
        file.delete()
    }

    private fun save() {
        file.parentFile?.mkdirs()
        // Write the temp file in full before swapping it in, so a crash mid-write can't
        // leave `file` torn or empty.
        val tmp = File(file.path + ".tmp")
        tmp.writeSealedText(JsonObject(values).toString())
        Files.move(
            tmp.toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
    }
}
