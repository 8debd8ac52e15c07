/*
 * Turns the library's likes, hidden entries and saved lists into three named mirrors, each a flat
 * map from string keys to JSON values, and writes incoming sync changes back onto a LibrarySide.
 * Each mirror pairs a materialize lambda, which snapshots current state as keyed JSON, with an
 * applyFromSync lambda, which splits upserts and deletes by key prefix, decodes them and passes
 * typed maps to the side. Baselines live in the given directory as one JSON file per mirror name.
 * Entries that fail to decode are dropped one by one, so the rest of a batch still applies.
 */
package com.drameto.data.accountsync

import com.drameto.data.library.HiddenArtist
import com.drameto.data.library.HiddenSong
import com.drameto.data.library.LibraryStore
import com.drameto.data.library.SavedList
import com.drameto.data.library.SongRef
import com.drameto.data.sync.Mirror
import com.drameto.data.sync.MirrorBaseline
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Mirror set for the [LibraryStore] lists: likes, hidden songs/artists and saved lists.
 * Typed library values are encoded/decoded here; the engine only sees untyped maps.
 */
object LibraryMirrors {
    /**
     * These names are also the baseline file stems, so LIKES is stored as "likes.json" under dir.
     */
    const val LIKES = "likes"
    const val HIDDEN = "hidden"
    const val SAVED = "saved"

    /**
     * Builds the likes, hidden and saved mirrors. [extraSaved] sources are merged into
     * the saved feed under a `"{prefix}:{key}"` namespace.
     */
    fun create(
        dir: File,
        side: LibrarySide = LibraryStore,
        extraSaved: List<SavedSource> = emptyList(),
    ): List<Mirror> {
        // All three mirrors share one dir and one side, and the list is always in the order likes,
        // hidden, saved.
        return listOf(likes(dir, side), hidden(dir, side), saved(dir, side, extraSaved))
    }

    private fun baseline(dir: File, name: String) = MirrorBaseline(File(dir, "$name.json"))

    /**
     * With ignoreUnknownKeys, values that carry extra fields still decode, and encodeDefaults
     * writes default-valued fields so every encoded value is complete.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private fun <T> encode(s: KSerializer<T>, v: T): JsonElement = json.encodeToJsonElement(s, v)
    /**
     * Any exception, whether from malformed JSON or a wrong shape, becomes null, and callers then
     * skip that entry through mapNotNull or a null check.
     */
    private fun <T> decode(s: KSerializer<T>, v: JsonElement): T? =
        try { json.decodeFromJsonElement(s, v) } catch (_: Throwable) { null }

    /** `local:`-prefixed ids are not synced. */
    private fun own(videoId: String) = !videoId.startsWith("local:")

    /**
     * Keys are bare videoIds, and localPath is set to null before encoding, so that field never
     * appears in the synced value.
     */
    private fun likes(dir: File, side: LibrarySide) =
        Mirror(
            name = LIKES,
            baseline = baseline(dir, LIKES),
            snapshot = { side.liked.value
                .filter { own(it.videoId) }
                .associate { it.videoId to encode(SongRef.serializer(), it.copy(localPath = null)) } },
            apply = { upserts, deletes -> likesFromSync(side, upserts, deletes) },
        )

    /**
     * The "song:" and "artist:" prefixes keep the two kinds apart in one flat map; hiddenFromSync
     * strips the same prefixes when changes come back.
     */
    private fun hidden(dir: File, side: LibrarySide) =
        Mirror(
            name = HIDDEN,
            baseline = baseline(dir, HIDDEN),
            snapshot = {
                val h = side.hidden.value
                h.songs.associate { "song:${it.videoId}" to encode(HiddenSong.serializer(), it) } +
                    h.artists.associate { "artist:${it.key}" to encode(HiddenArtist.serializer(), it) }
            },
            apply = { upserts, deletes -> hiddenFromSync(side, upserts, deletes) },
        )

    /**
     * Keys are prefixed per sub-collection: `list:` for saved lists, `dislike:` for
     * disliked songs, and each extra source's own prefix.
     */
    private fun saved(dir: File, side: LibrarySide, extra: List<SavedSource>) =
        Mirror(
            name = SAVED,
            baseline = baseline(dir, SAVED),
            snapshot = {
                val lists = side.savedLists.value.associate {
                    "list:${it.browseId}" to encode(SavedList.serializer(), it)
                }
                val dislikes = side.disliked.value
                    .filter { own(it) }
                    .associate { "dislike:$it" to JsonPrimitive(true) as JsonElement }
                (lists + dislikes) + extra.flatMap { src ->
                    src.snapshot().map { (k, v) -> "${src.prefix}:$k" to v }
                }
            },
            apply = { ups, dels -> savedFromSync(side, extra, ups, dels) },
        )

    /** The values under "$prefix:" in this feed (prefix stripped), undecodable dropped. */
    private fun <T : Any> part(
        prefix: String,
        map: Map<String, JsonElement>,
        read: (JsonElement) -> T?,
    ): Map<String, T> =
        map.filterKeys { it.startsWith("$prefix:") }
            .mapNotNull { (k, v) -> read(v)?.let { k.removePrefix("$prefix:") to it } }
            .toMap()

    /**
     * Keeps only deletes with this prefix and strips it, e.g. deletes {"list:A", "dislike:B"} with
     * prefix "list" gives {"A"}.
     */
    private fun gone(deletes: Set<String>, prefix: String) =
        deletes.filter { it.startsWith("$prefix:") }.mapTo(HashSet()) { it.removePrefix("$prefix:") }

    private fun likesFromSync(side: LibrarySide, upserts: Map<String, JsonElement>, deletes: Set<String>) {
        // An upsert is kept only if its decoded videoId equals its key, so key "abc" holding
        // videoId "xyz" is dropped, while deletes are passed on unfiltered.
        val songs = upserts.mapNotNull { (k, v) ->
            decode(SongRef.serializer(), v)?.takeIf { it.videoId == k }?.let { k to it }
        }.toMap()
        side.applyLikesFromSync(songs, deletes)
    }

    private fun hiddenFromSync(side: LibrarySide, upserts: Map<String, JsonElement>, deletes: Set<String>) {
        // Keys without the "song:" or "artist:" prefix are ignored both here and in the deletes.
        val songs = upserts
            .filterKeys { it.startsWith("song:") }
            .mapNotNull { (k, v) -> decode(HiddenSong.serializer(), v)?.let { k.removePrefix("song:") to it } }
            .toMap()
        val artists = upserts
            .filterKeys { it.startsWith("artist:") }
            .mapNotNull { (k, v) -> decode(HiddenArtist.serializer(), v)?.let { k.removePrefix("artist:") to it } }
            .toMap()
        // Splits deletes the same way gone does, e.g. "song:v1" goes into songDeletes as "v1".
        val songDeletes = deletes.filter { it.startsWith("song:") }.mapTo(HashSet()) { it.removePrefix("song:") }
        val artistDeletes = deletes.filter { it.startsWith("artist:") }.mapTo(HashSet()) { it.removePrefix("artist:") }
        side.applyHiddenFromSync(songs, artists, songDeletes, artistDeletes)
    }

    private fun savedFromSync(
        side: LibrarySide,
        extra: List<SavedSource>,
        upserts: Map<String, JsonElement>,
        deletes: Set<String>,
    ) {
        // Yields browseId-keyed lists, e.g. "list:B1" becomes "B1" if its value decodes as a
        // SavedList.
        val lists = part("list", upserts) { decode(SavedList.serializer(), it) }
        // Only a true flag counts as disliked.
        val disliked = part("dislike", upserts) { (it as? JsonPrimitive)?.booleanOrNull?.takeIf { b -> b } }.keys
        // Only the list and dislike parts reach the side; upserts and deletes under extra prefixes
        // are handled in the loop below.
        side.applySavedFromSync(lists, gone(deletes, "list"), disliked, gone(deletes, "dislike"))
        // Extra sources are only called when their prefix has changes.
        for (src in extra) {
            // Extra sources get their values as raw JSON with the prefix stripped, e.g. prefix "q"
            // and key "q:7" give "7".
            val ups = part(src.prefix, upserts) { it }
            val dels = gone(deletes, src.prefix)
            if (ups.isNotEmpty() || dels.isNotEmpty()) src.apply(ups, dels)
        }
    }
}
