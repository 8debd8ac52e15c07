/*
 * Bridges saved podcast chapters to account sync: snapshot encodes each chapter from Podcasts as
 * JSON under its own key, apply decodes a peer delta and passes it to Podcasts, and mirror ties
 * both to a file-backed baseline.
 */
package com.drameto.data.accountsync

import com.drameto.data.podcasts.Podcasts
import com.drameto.data.sync.Mirror
import com.drameto.data.sync.MirrorBaseline
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Cross-device sync for bookmarked podcast chapters, stored by [Podcasts].
 */
object SavedChaptersSync {
    const val NAME = "chapters"

    /**
     * Unknown fields are ignored when decoding, and default values are always written when
     * encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun snapshot(): Map<String, JsonElement> =
        Podcasts.chapters.value.associate { c ->
            c.key to json.encodeToJsonElement(Podcasts.SavedChapter.serializer(), c)
        }

    fun apply(upserts: Map<String, JsonElement>, deletes: Set<String>) {
        // Entries that fail to decode or whose key doesn't match their own chapter key are dropped
        val decoded = upserts.mapNotNull { (k, v) ->
            runCatching { json.decodeFromJsonElement(Podcasts.SavedChapter.serializer(), v) }
                .getOrNull()
                ?.takeIf { it.key == k }
                ?.let { k to it }
        }.toMap()
        // An empty delta, or one whose upserts all failed decoding, makes no call into Podcasts.
        if (decoded.isEmpty() && deletes.isEmpty()) return
        Podcasts.applyChaptersFromSync(decoded, deletes)
    }

    fun mirror(dir: File): Mirror =
        Mirror(NAME, MirrorBaseline(File(dir, "chapters.json")), ::snapshot, ::apply)
}
