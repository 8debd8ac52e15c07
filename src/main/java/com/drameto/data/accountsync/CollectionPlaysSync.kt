/*
 * Adapts listened-collection plays to a sync Mirror. snapshot encodes each play as JSON keyed by
 * its browseId. apply decodes incoming upserts and passes them, with deletes, to
 * ListenedCollections.
 */
package com.drameto.data.accountsync

import com.drameto.data.history.CollectionPlay
import com.drameto.data.history.ListenedCollections
import com.drameto.data.sync.Mirror
import com.drameto.data.sync.MirrorBaseline
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Collection plays, mirrored across devices. */
object CollectionPlaysSync {
    /**
     * ignoreUnknownKeys lets entries with extra fields still decode, and encodeDefaults writes
     * every field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    const val NAME = "collections"

    fun snapshot(): Map<String, JsonElement> =
        ListenedCollections.plays.value.associate { it.browseId to json.encodeToJsonElement(CollectionPlay.serializer(), it) }

    fun apply(upserts: Map<String, JsonElement>, deletes: Set<String>) {
        // An entry that fails to decode is dropped and does not stop the rest of the batch.
        val decoded = upserts.mapNotNull { (k, v) ->
            runCatching { k to json.decodeFromJsonElement(CollectionPlay.serializer(), v) }.getOrNull()
        }.toMap()
        // Skips the store call when nothing decoded and nothing is deleted.
        if (decoded.isNotEmpty() || deletes.isNotEmpty()) ListenedCollections.applyFromSync(decoded, deletes)
    }

    fun mirror(dir: File) = Mirror(
        NAME,
        MirrorBaseline(File(dir, "collections.json")),
        snapshot = { snapshot() },
        apply = { up, del -> apply(up, del) },
    )
}
