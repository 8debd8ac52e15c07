/*
 * Reads a user's Spotify library (its playlists, the personal mixes from the Home page, and the
 * songs of one playlist or of Liked Songs) by sending named GraphQL queries through
 * SpotifyWebPlayer.query with the session cookie and parsing the JSON answers. Each public suspend
 * function builds the query variables, loops over offsets, and hands each raw answer to a pure
 * parser (playlistPage, trackPage, likedPage or mixesIn). Those parsers return a Page holding the
 * visible items, the claimed total and the raw item count. Paging advances by the raw count so
 * that skipped entries never stall it, and it stops on an empty page, on reaching the total, or at
 * MAX_ITEMS. The small helpers at, s, int and largest read fields tolerantly and yield null
 * instead of throwing, so malformed entries are skipped; only a missing top-level container raises
 * IOException.
 */
package com.drameto.data.spotify

import com.drameto.data.DebugLog
import java.io.IOException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Your own Spotify library: its playlists and the songs in each, read through
 * the web player's GraphQL queries and returned as ordinary [Spotify.Track]s.
 */
object SpotifyLibrary {

    /** The synthetic "playlist id" for Liked Songs — its songs come from
     *  `fetchLibraryTracks`, not by fetching a playlist. */
    const val LIKED_ID = "liked"

    /** Cover image of the synthetic Liked Songs entry. */
    private const val LIKED_COVER =
        "https://misc.scdn.co/liked-songs/liked-songs-640.png"

    /** Upper bound on items read per list; paging otherwise stops at the
     *  reported `totalCount` or on an empty page. */
    private const val MAX_ITEMS = 10_000

    /** The playlist formats treated as personal mixes. */
    internal val PERSONAL_FORMATS = setOf(
        "daily-mix", "discover-weekly", "release-radar", "on-repeat",
        "repeat-rewind", "daylist", "artist-mix-reader", "topic-mix",
    )

    /** A library playlist. [id] is the bare playlist id (the part after the
     *  last ':' of its URI), or [LIKED_ID] for Liked Songs. */
    data class Playlist(val id: String, val name: String, val owner: String?, val imageUrl: String?)

    /**
     * Your library's playlists through Spotify's `libraryV3` query (the
     * "Playlists" filter, flattened so playlists inside folders show too),
     * paged 50 at a time until `totalCount`. The synthetic Liked Songs entry
     * leads the list.
     */
    suspend fun playlists(cookie: String): List<Playlist> {
        // The Liked Songs entry is seeded first so it always leads the list, and the final
        // distinctBy keeps the first occurrence of each id, so this entry wins over any later row
        // with the same id.
        val out = mutableListOf(Playlist(LIKED_ID, "Liked Songs", null, LIKED_COVER))
        var offset = 0
        while (offset < MAX_ITEMS) {
            // Every page is a separate network query, and an IOException from the parser ends the
            // whole call with no partial list.
            val root = SpotifyWebPlayer.query("libraryV3", cookie, buildJsonObject {
                putJsonArray("filters") { add(JsonPrimitive("Playlists")) }
                // The cast picks the String? overload of put and writes a JSON null; a bare null
                // would be ambiguous between the String?, Number? and Boolean? overloads.
                put("order", null as String?)
                put("textFilter", "")
                putJsonArray("features") {
                    listOf("LIKED_SONGS", "YOUR_EPISODES_V2", "PRERELEASES", "EVENTS")
                        .forEach { add(JsonPrimitive(it)) }
                }
                // The limit of 50 here only sizes the request; the offset step below comes from
                // what the answer actually held.
                put("limit", 50)
                put("offset", offset)
                put("flatten", true)
                putJsonArray("expandedFolders") { }
                put("folderUri", null as String?)
                put("includeFoldersWhenFlattening", false)
            })
            val page = playlistPage(root)
            out += page.items
            offset += page.raw
            // Example with a total of 120: offsets go 0, 50, 100, and the third page holds 20 raw
            // items, so the offset becomes 120 and the loop breaks. The raw == 0 test stops a loop
            // that would otherwise re-request the same offset forever when a page comes back empty
            // under a larger claimed total.
            if (page.raw == 0 || offset >= page.total) break
        }
        return out.distinctBy { it.id }
    }

    /** All the parsed rows of one list answer: visible items (unrenderable
     *  model types already dropped), the total the source claims, the number
     *  of raw items it returned (for paging), and the revision id (playlist
     *  songs only). */
    data class Page<T>(
        val items: List<T>,
        val total: Int,
        val raw: Int,
        val revision: String? = null,
    )

    // ───────────────────────── personalised mixes (Home) ─────────────────────────

    /** The personalised mixes out of Spotify's `home` answer: only playlists
     *  whose format is in [PERSONAL_FORMATS]. */
    suspend fun madeForYou(cookie: String): List<Playlist> {
        /**
         * This is a single query with no paging, so only the first 20 items of each Home section
         * can be found.
         */
        val root = SpotifyWebPlayer.query("home", cookie, buildJsonObject {
            put("homeEndUserIntegration", "INTEGRATION_WEB_PLAYER")
            // The device's default time-zone id is sent as the request's timeZone value.
            put("timeZone", java.util.TimeZone.getDefault().id)
            put("sp_t", "")
            put("facet", "")
            put("sectionItemsLimit", 20)
            put("includeHomeChapterVideoCards", false)
            put("includeEpisodeContentRatingsV2", false)
        })
        /**
         * The parsing is kept in the pure mixesIn so it can be run on a stored answer without a
         * network call.
         */
        return mixesIn(root)
    }

    /** An HTML description flattened to its plain text, with script, style
     *  and template elements dropped; null or blank input gives "". */
    fun plainDescription(value: String?): String {
        if (value.isNullOrBlank()) return ""
        // The fragment is wrapped in a body element, and text() joins its text nodes with
        // whitespace normalised.
        val body = org.jsoup.Jsoup.parseBodyFragment(value).body()
        // These elements are removed before text() is taken so that their contents never reach the
        // result.
        body.select("script, style, template").remove()
        return body.text()
    }

    /** The personal mixes out of one `home` answer — walked through
     *  `data.home.sectionContainer.sections.items`, each section's
     *  `sectionItems.items` carrying playlist cards. Unrenderable models
     *  simply fail the field reads and are skipped. */
    internal fun mixesIn(root: JsonObject): List<Playlist> =
        ((root.at("data", "home", "sectionContainer", "sections", "items") as? JsonArray)
            ?: return emptyList())
            .flatMap { ((it.at("sectionItems", "items") as? JsonArray) ?: emptyList()) }
            .mapNotNull { entry ->
                val d = entry.at("content", "data") as? JsonObject
                    ?: return@mapNotNull null
                // Cards of any other kind, such as albums or artists, are left out here.
                if (d.s("__typename") != "Playlist") return@mapNotNull null
                if (d.s("format") !in PERSONAL_FORMATS) return@mapNotNull null
                // The URI on the content data is preferred; the entry's own uri is the fallback.
                val uri = d.s("uri") ?: (entry.at("uri") as? JsonPrimitive)?.contentOrNull
                    ?: return@mapNotNull null
                // This prefix check makes substringAfterLast(':') below yield a bare playlist id.
                if (!uri.startsWith("spotify:playlist:")) return@mapNotNull null
                val name = d.s("name")?.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                // The first image's sources go to largest; with no images, at on null returns null
                // and imageUrl stays null.
                val images = (d.at("images", "items") as? JsonArray)?.firstOrNull()
                // For a mix, the owner field carries its description flattened to plain text, and
                // a description that is blank after flattening becomes null.
                Playlist(
                    id = uri.substringAfterLast(':'),
                    name = name,
                    owner = d.s("description")?.let { plainDescription(it) }
                        ?.takeIf { it.isNotBlank() },
                    imageUrl = largest(images.at("sources")),
                )
            }
            .distinctBy { it.id }

    /** A playlist's current revision: Spotify's `revisionId`, or else
     *  `total:firstSongUri`, read from a one-song first page. */
    suspend fun revision(cookie: String, id: String): String =
        tracksPage(cookie, id, offset = 0, limit = 1).let {
            // Example: a total of 42 with first song URI U gives "42:U", which changes when the
            // count or the leading song changes. An empty list gives "0:".
            it.revision ?: "${it.total}:${it.items.firstOrNull()?.uri ?: ""}"
        }

    /**
     * Songs in [id] ([LIKED_ID] = your Liked Songs) as [Spotify.Track]s,
     * together with the revision read from the first page.
     *
     * Songs that can't be read are dropped item by item, so paging advances by
     * the raw item count and goes on until `totalCount`, not until the songs
     * run dry; a shortfall against the total is logged.
     */
    suspend fun tracks(
        cookie: String,
        id: String,
    ): Pair<List<Item>, String?> {
        // The list is filled page by page; songs that can't be read never enter it.
        val out = mutableListOf<Item>()
        var offset = 0
        var revision: String? = null
        var total = 0
        while (offset < MAX_ITEMS) {
            val page = tracksPage(cookie, id, offset, 100)
            // Only the first page sets the revision, so songs added while later pages load don't
            // change what is returned.
            if (offset == 0) revision = page.revision
                ?: "${page.total}:${page.items.firstOrNull()?.uri ?: ""}"
            // The total is overwritten on each page, so the shortfall check below uses the last
            // page's claim.
            total = page.total
            out += page.items
            // Example: a claimed total of 230 read 100 at a time takes offsets 0, 100 and 200. The
            // last page holds 30 raw items, so the offset reaches 230 and the loop stops, even if
            // some items were dropped as unreadable.
            offset += page.raw
            if (page.raw == 0 || offset >= page.total) break
        }
        // Example: 225 readable out of 230 logs "id: 225 of 230 songs readable"; nothing is logged
        // when every song was read.
        if (out.size < total) DebugLog.i(
            "SpotifyLibrary",
            "$id: ${out.size} of $total songs readable",
        )
        return out to revision
    }

    /** One offset read of [playlistId] — the unit [tracks] & [revision]
     *  page through. */
    private suspend fun tracksPage(
        cookie: String,
        playlistId: String,
        offset: Int,
        limit: Int,
    ): Page<Item> =
        if (playlistId == LIKED_ID) {
            // Liked Songs needs only an offset and a limit. Its parser sets no revisionId, so
            // callers always fall back to the total:firstUri form.
            likedPage(SpotifyWebPlayer.query("fetchLibraryTracks", cookie,
                buildJsonObject {
                    put("offset", offset); put("limit", limit)
                }))
        } else {
            // The bare id is rebuilt into a full playlist URI, which reverses the
            // substringAfterLast(':') done when playlists were listed.
            trackPage(SpotifyWebPlayer.query("fetchPlaylist", cookie,
                buildJsonObject {
                    put("uri", "spotify:playlist:$playlistId")
                    put("offset", offset); put("limit", limit)
                    put("enableWatchFeedEntrypoint", false)
                }))
        }

    // ───────────────────────────── parsing (pure) ─────────────────────────────

    /** One song of the library, with its Spotify track URI. */
    data class Item(val uri: String, val track: Spotify.Track)

    /** playlist-page shape: `data.me.libraryV3.items[].item.data` (+ the
     *  `totalCount` of `libraryV3`). Items that aren't a renderable Playlist
     *  simply fail the field reads and are skipped. */
    internal fun playlistPage(root: JsonObject): Page<Playlist> {
        /**
         * A missing libraryV3 object throws, while a missing items array below is read as an empty
         * page, which the caller's raw == 0 check then stops.
         */
        val library = root.at("data", "me", "libraryV3") as? JsonObject
            ?: throw IOException("Spotify's library answer was empty")
        val raw = (library["items"] as? JsonArray) ?: JsonArray(emptyList())
        val items = raw.mapNotNull { entry ->
            val item = entry.at("item") as? JsonObject ?: return@mapNotNull null
            // The wrapper's type is matched loosely, as any name containing "playlist" in any
            // letter case; the inner data must then be exactly "Playlist".
            if (item.s("__typename")?.lowercase()?.contains("playlist") != true)
                return@mapNotNull null
            val data = item["data"] as? JsonObject ?: return@mapNotNull null
            if (data.s("__typename") != "Playlist") return@mapNotNull null
            // The URI comes from the wrapper item rather than from its data.
            val uri = item.s("_uri") ?: return@mapNotNull null
            val name = data.s("name")?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            val images = (data.at("images", "items") as? JsonArray)?.firstOrNull()
            Playlist(
                id = uri.substringAfterLast(':'),
                name = name,
                owner = (data.at("ownerV2", "data", "name") as? JsonPrimitive)?.contentOrNull,
                imageUrl = largest(images.at("sources")),
            )
        }
        /**
         * Without totalCount, the total falls back to this page's raw size, so the caller's offset
         * >= total check ends paging after this page.
         */
        val total = library.int("totalCount")
        return Page(items, total ?: raw.size, raw.size)
    }

    /** playlist-tracks shape: `data.playlistV2` →
     *  { revisionId, content: { totalCount, items: [
     *    { itemV2: { data: { uri, name, artists, albumOfTrack, trackDuration } } } ] } }. */
    internal fun trackPage(root: JsonObject): Page<Item> {
        val playlist = root.at("data", "playlistV2") as? JsonObject
            ?: throw IOException("Spotify's playlist answer was empty")
        val content = playlist["content"] as? JsonObject
            ?: throw IOException("Spotify's playlist answer had no songs")
        val raw = (content["items"] as? JsonArray) ?: JsonArray(emptyList())
        val items = raw.mapNotNull { entry ->
            val data = entry.at("itemV2", "data") as? JsonObject ?: return@mapNotNull null
            // Here the data's own uri is preferred over _uri, which is the reverse of likedPage's
            // order.
            item(data, data.s("uri") ?: data.s("_uri"))
        }
        val total = content.int("totalCount")
        // Only this shape carries a revisionId.
        return Page(items, total ?: raw.size, raw.size,
            revision = playlist.s("revisionId"))
    }

    /** fetchLibraryTracks shape: `data.me.library.tracks` →
     *  { totalCount, items: [ { track: { _uri, data: { name, artists, … } } } ] }. */
    internal fun likedPage(root: JsonObject): Page<Item> {
        val tracks = root.at("data", "me", "library", "tracks") as? JsonObject
            ?: throw IOException("Spotify's liked songs answer was empty")
        val raw = (tracks["items"] as? JsonArray) ?: JsonArray(emptyList())
        val items = raw.mapNotNull { entry ->
            val t = entry.at("track") as? JsonObject ?: return@mapNotNull null
            val d = t["data"] as? JsonObject ?: return@mapNotNull null
            // For liked songs, the wrapper's _uri is tried before the data's uri.
            item(d, t.s("_uri") ?: d.s("uri"))
        }
        val total = tracks.int("totalCount")
        return Page(items, total ?: raw.size, raw.size)
    }

    /**
     * Turns one song's data object into an Item, or returns null when it can't be shown, so the
     * callers' mapNotNull drops it. A song without readable artists, album or duration is still
     * kept, with an empty list, a null album or 0 ms.
     */
    private fun item(data: JsonObject, uri: String?): Item? {
        // Only track URIs pass; anything else, such as another URI scheme or a missing URI, is
        // dropped.
        if (uri == null || !uri.startsWith("spotify:track:")) return null
        val name = data.s("name")?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        // Artist entries with a blank or missing profile name are skipped one by one rather than
        // rejecting the song.
        val artists = ((data.at("artists", "items") as? JsonArray) ?: emptyList())
            .mapNotNull {
                (it.at("profile", "name") as? JsonPrimitive)?.contentOrNull
                    ?.trim()?.takeIf { n -> n.isNotEmpty() }
            }
        // The duration sits under either "trackDuration" or "duration",
        // both as { totalMilliseconds }.
        val ms = ((data.at("trackDuration", "totalMilliseconds")
            ?: data.at("duration", "totalMilliseconds")) as? JsonPrimitive)
            ?.longOrNull ?: 0L
        // When neither duration path holds a whole number, the duration falls back to 0.
        return Item(
            uri = uri,
            track = Spotify.Track(
                name,
                artists,
                (data.at("albumOfTrack", "name") as? JsonPrimitive)?.contentOrNull,
                ms,
            ),
        )
    }

    /** URL of the widest entry of a GraphQL `sources` array, or null when
     *  there is none. */
    private fun largest(sources: JsonElement?): String? =
        ((sources as? JsonArray) ?: emptyList())
            .mapNotNull { s ->
                val url = (s.at("url") as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                // An entry without a width counts as 0, so it loses to any sized source. Example:
                // widths 64, 300 and 640 pick the 640 URL, and on a tie maxByOrNull keeps the
                // first entry.
                val width = (s.at("width") as? JsonPrimitive)?.intOrNull ?: 0
                url to width
            }
            .maxByOrNull { it.second }?.first

    /**
     * Walks nested objects key by key; any step that is not an object, or a key that is absent,
     * yields null. Because the receiver may itself be null, calls can be chained without checks,
     * and with no keys it returns the receiver unchanged.
     */
    private fun JsonElement?.at(vararg keys: String): JsonElement? {
        var cur = this
        for (k in keys) cur = (cur as? JsonObject)?.get(k)
        return cur
    }

    /**
     * A JSON null or a non-primitive value gives null, so the callers' ?: returns treat both like
     * an absent key.
     */
    private fun JsonObject.s(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
    /**
     * A value that is not an integer primitive gives null, and the callers then fall back to the
     * raw item count.
     */
    private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
}
