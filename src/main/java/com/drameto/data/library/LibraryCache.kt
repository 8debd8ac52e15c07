/*
 * Keeps a per-account cache of library collections and of the playlist shelf, both on disk and in
 * memory, and exposes the shelf and an ownership map as state flows. init must run first, because
 * it sets the directory that every file path depends on. It then reloads the current owner's index
 * and ownership files each time the account changes. Reads check a six-entry memory map before
 * falling back to sealed JSON files. Saves write through a temporary file, update memory and pin
 * artwork, and any write for an owner who is no longer current is dropped.
 */
package com.drameto.data.library

import android.content.Context
import com.drameto.data.Collection
import com.drameto.data.account.AccountStore
import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.ShelfItem
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object LibraryCache {
    private val json = Json { ignoreUnknownKeys = true }
    // Small access-ordered LRU of decoded collections
    private val memory = object : LinkedHashMap<String, Collection>(8, 0.75f, true) {
        // Eviction runs after each insert, so at most six entries stay, and a seventh insert drops
        // the least recently read or written one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Collection>?) = size > 6
    }
    private var root: File? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _playlists = MutableStateFlow<List<ShelfItem>>(emptyList())
    val playlists: StateFlow<List<ShelfItem>> = _playlists.asStateFlow()
    private val OWNED: KSerializer<Map<String, Boolean>> = MapSerializer(String.serializer(), Boolean.serializer())
    private val _owned = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val owned: StateFlow<Map<String, Boolean>> = _owned.asStateFlow()
    /**
     * lastOwner and lastSession remember the previous emission, so the next one can spot the same
     * session moving from "unidentified" to a real identity.
     */
    private var lastOwner: String? = null
    private var lastSession: String? = null

    fun owner(): String {
        val email = AccountStore.account.value?.email
        // The owner key is the hashed email when one is known; otherwise a signed-in account maps
        // to "unidentified" and anyone else to "guest".
        if (!email.isNullOrBlank()) return email.hash()
        return if (AccountStore.signedIn.value) "unidentified" else "guest"
    }

    fun init(context: Context) {
        val dir = File(context.filesDir, "library-cache").apply { mkdirs() }
        root = dir
        scope.launch {
            AccountStore.account.collectLatest {
                val active = owner()
                val session = Innertube.cookie
                // Same session that was unidentified before now has an identity: keep its playlists
                val resolved = session != null && session == lastSession &&
                    lastOwner == "unidentified" && active != "unidentified"
                lastOwner = active
                lastSession = session
                if (resolved) {
                    val playlists = _playlists.value
                    // Owner is checked again here; on this path the shelf already in memory is
                    // written under the new owner instead of being cleared and reloaded.
                    if (playlists.isNotEmpty() && owner() == active) {
                        write(file(active, "index"), json.encodeToString(ListSerializer(ShelfItem.serializer()), playlists))
                        _owned.value = runCatching { json.decodeFromString(OWNED, file(active, "owned").readSealedText()) }.getOrElse { emptyMap() }
                        return@collectLatest
                    }
                }
                // Clearing before the reads means observers never see the previous owner's shelf
                // while the new files are loading.
                _playlists.value = emptyList()
                _owned.value = emptyMap()
                val saved = runCatching {
                    json.decodeFromString(ListSerializer(ShelfItem.serializer()), file(active, "index").readSealedText())
                }.getOrNull().orEmpty()
                val ownership = runCatching {
                    json.decodeFromString(OWNED, file(active, "owned").readSealedText())
                }.getOrElse { emptyMap() }
                // Loaded data is published only if the owner still matches after the blocking
                // reads, so a load for a replaced account is thrown away.
                if (owner() == active) {
                    _playlists.value = saved
                    _owned.value = ownership
                }
            }
        }
    }

    fun collection(id: String, owner: String = owner()): Collection? {
        if (owner == "unidentified") return null
        // The key matches the file name stem and the key built in save, so different owners never
        // share entries.
        val key = "$owner-${id.hash()}"
        synchronized(memory) { memory[key] }?.let { return it }
        val value = runCatching {
            json.decodeFromString(Collection.serializer(), file(owner, id).readSealedText())
        }.getOrNull() ?: return null
        synchronized(memory) { memory[key] = value }
        return value
    }
    /**
     * Checks memory only and never touches disk.
     */
    fun peek(id: String, owner: String = owner()): Collection? {
        if (owner == "unidentified") return null
        return synchronized(memory) { memory["$owner-${id.hash()}"] }
    }
    fun fresh(id: String, owner: String): Boolean {
        // Fresh means the file exists and was modified less than 360 minutes (21,600,000 ms) ago;
        // any error counts as not fresh.
        return runCatching { val file = file(owner, id); file.isFile && System.currentTimeMillis() - file.lastModified() < 360 * 60_000L }.getOrDefault(false)
    }

    @Synchronized fun save(collection: Collection, owner: String) {
        // A save for an owner who is no longer current is silently ignored.
        if (owner() != owner || owner == "unidentified") return
        write(file(owner, collection.browseId), json.encodeToString(Collection.serializer(), collection))
        synchronized(memory) { memory[owner + "-" + collection.browseId.hash()] = collection }
        LibraryArtwork.keep(listOf(collection.thumbnailUrl) + collection.songs.map { it.thumbnailUrl })
        val owned = collection.owned
        // Ownership is stored only for editable ids and only when the value changes, so repeat
        // saves don't rewrite the owned file.
        if (owned != null && InnertubeParser.isEditablePlaylist(collection.browseId) && _owned.value[collection.browseId] != owned) {
            val next = _owned.value + (collection.browseId to owned)
            _owned.value = next
            write(file(owner, "owned"), json.encodeToString(OWNED, next))
        }
    }

    @Synchronized fun savePlaylists(items: List<ShelfItem>, owner: String) {
        if (owner() != owner) return
        // For "unidentified" the shelf is kept only in memory; init persists it later if the same
        // session gains an identity.
        if (owner != "unidentified") write(file(owner, "index"), json.encodeToString(ListSerializer(ShelfItem.serializer()), items))
        _playlists.value = items
        LibraryArtwork.keep(items.map { it.thumbnailUrl })
    }
    /**
     * Throws if init has not run; hashing the id makes any string usable in the name
     * "<owner>-<hash>.json".
     */
    private fun file(owner: String, id: String) = File(root ?: error("Library cache not initialized"), "$owner-${id.hash()}.json")
    private fun write(file: File, value: String) {
        runCatching {
            val next = File(file.path + ".tmp")
            next.writeSealedText(value)
            // The target is replaced only by a rename of a fully written .tmp file, and any
            // failure, including a failed rename, is swallowed and leaves the old file in place.
            check(next.renameTo(file))
        }
    }
    private fun String.hash(): String = CacheNames.of(this)
}
