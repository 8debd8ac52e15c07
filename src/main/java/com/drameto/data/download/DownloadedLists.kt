/*
 * Keeps the lists saved for offline play as a StateFlow and mirrors every change into a JSON file
 * under the app's downloads directory. init must run first: it creates the file handle and loads
 * the stored lists. Until then, file is null and publish only updates memory. save and remove each
 * build a whole new list and pass it to publish, which emits it and then rewrites the entire file.
 */
package com.drameto.data.download

import android.content.Context
import com.drameto.data.SavedFile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * A snapshot of a list saved for offline play.
 *
 * The individual songs live in [Downloads]; this just remembers which of them belong together and in
 * what order, plus enough about the list to draw it.
 */
object DownloadedLists {

    @Serializable
    data class Saved(
        /** The list's own id; doubles as the key of the saved entry. */
        val id: String,
        val title: String,
        val subtitle: String = "",
        val thumbnailUrl: String? = null,
        /** In list order, without duplicates. */
        val songIds: List<String>,
        val savedAt: Long = System.currentTimeMillis(),
    )

    /**
     * ignoreUnknownKeys lets stored entries that carry extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(Saved.serializer())

    private var file: SavedFile? = null
    private val _lists = MutableStateFlow<List<Saved>>(emptyList())
    val lists: StateFlow<List<Saved>> = _lists.asStateFlow()

    fun init(context: Context) {
        val dir = File(context.filesDir, "downloads").apply { mkdirs() }
        file = SavedFile(File(dir, "lists.json"), "DownloadedLists")
        // file!! cannot fail here because it was assigned on the previous line; emptyList is the
        // fallback handed to read.
        _lists.value = file!!.read(emptyList()) { json.decodeFromString(serializer, it) }
    }

    fun save(id: String, title: String, subtitle: String, thumbnailUrl: String?, songIds: List<String>) {
        // distinct keeps each id's first occurrence, so [a, b, a] becomes [a, b]. savedAt takes
        // the current time.
        val entry = Saved(id, title, subtitle, thumbnailUrl, songIds.distinct())
        // The newest save goes first. Saving an id that already exists replaces that entry and
        // moves it to the front, so saving b over [a, b] gives [b', a].
        publish(listOf(entry) + _lists.value.filter { it.id != id })
    }

    fun remove(id: String) = publish(_lists.value.filter { it.id != id })

    fun get(id: String): Saved? = _lists.value.firstOrNull { it.id == id }

    private fun publish(lists: List<Saved>) {
        _lists.value = lists
        // The flow is updated before writing, so a failed write, which runCatching swallows,
        // leaves memory ahead of disk.
        file?.runCatching { write(json.encodeToString(serializer, lists)) }
    }
}
