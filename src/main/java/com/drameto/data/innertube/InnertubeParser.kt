/*
 * Turns InnerTube answers (YouTube Music's renderer trees) into the app's model types: home and
 * browse shelves, moods and genres, search rows, artist pages, playlist and album songs with their
 * continuations, watch queues, library grids, history, account menus and channel lists. Renderers
 * are found by name rather than by fixed path wherever the service moves them between layouts;
 * every reader is lenient, so a missing field gives null or an empty list, never an exception.
 */
package com.drameto.data.innertube

import com.drameto.data.model.Account
import com.drameto.data.model.AccountChannel
import com.drameto.data.model.ArtistPage
import com.drameto.data.model.BrowseItem
import com.drameto.data.model.BrowseType
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.MoodGenre
import com.drameto.data.model.MoodGenreSection
import com.drameto.data.model.PlaylistPrivacy
import com.drameto.data.model.SearchResult
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** Readers for InnerTube answers. */
object InnertubeParser {

    /** An album, playlist or artist page's header. */
    data class BrowseHeader(val title: String, val subtitle: String?, val thumbnailUrl: String?)

    /** One page of a playlist's (or album's) songs and the token for the next. */
    data class PlaylistShelfPage(val songs: List<Song>, val continuation: String?)

    /** The rows of a search answer, in the order the service ranked them. */
    data class SearchPage(val rows: List<SearchResult>)

    /** One page of tiles (library grid, artist "more" page) and the token for the next. */
    data class ItemsPage(val items: List<ShelfItem>, val continuation: String?)

    /** One day-group of the account's history ("Today", "Yesterday", …). */
    data class HistorySection(val title: String, val songs: List<Song>)

    class HistoryPage(val sections: List<HistorySection>, val continuation: String?)

    // --- Home and browse shelves ---

    /** The shelves of a browse page's first answer (home, mood, charts, new releases, explore). */
    fun parseHome(json: JsonElement): List<HomeShelf> =
        shelvesIn(json.at("contents"))

    /** The shelves of a browse continuation answer. */
    fun parseHomeContinuation(json: JsonElement): List<HomeShelf> =
        shelvesIn(json.at("continuationContents")) + shelvesIn(json.at("onResponseReceivedActions"))

    /** The token for the next page of a section list (first page or continuation), if any. */
    fun sectionListContinuation(json: JsonElement): String? {
        val list = findFirst(json, "sectionListContinuation") ?: findFirst(json, "sectionListRenderer")
        return list?.let { continuationOf(it) }
    }

    /** Every shelf under [root], in document order; a shelf's own items are not searched further. */
    private fun shelvesIn(root: JsonElement?): List<HomeShelf> {
        if (root == null) return emptyList()
        val out = mutableListOf<HomeShelf>()
        walk(root) { key, value ->
            when (key) {
                "musicCarouselShelfRenderer", "musicImmersiveCarouselShelfRenderer" -> {
                    val header = value.at("header", "musicCarouselShelfBasicHeaderRenderer")
                        ?: value.at("header", "musicImmersiveCarouselShelfBasicHeaderRenderer")
                    val more = (header.at("moreContentButton", "buttonRenderer", "navigationEndpoint")
                        ?: header.arr("title", "runs").firstOrNull().at("navigationEndpoint")).at("browseEndpoint")
                    out += HomeShelf(
                        title = text(header.at("title")).orEmpty(),
                        items = value.arr("contents").mapNotNull { shelfItem(it) },
                        subtitle = text(header.at("strapline")),
                        moreBrowseId = more.str("browseId"),
                        moreParams = more.str("params"),
                    )
                    false
                }
                "musicShelfRenderer", "musicPlaylistShelfRenderer" -> {
                    out += HomeShelf(text(value.at("title")).orEmpty(), value.arr("contents").mapNotNull { shelfItem(it) })
                    false
                }
                "gridRenderer" -> {
                    val items = value.arr("items").mapNotNull { shelfItem(it) }
                    out += HomeShelf(text(value.at("header", "gridHeaderRenderer", "title")).orEmpty(), items)
                    false
                }
                else -> true
            }
        }
        return out
    }

    /** A tile from a two-row item, a list row or a navigation button. */
    private fun shelfItem(el: JsonElement): ShelfItem? {
        el.at("musicTwoRowItemRenderer")?.let { r ->
            val nav = r.at("navigationEndpoint")
            return ShelfItem(
                title = text(r.at("title")) ?: return null,
                subtitle = text(r.at("subtitle")).orEmpty(),
                thumbnailUrl = thumbnail(r.at("thumbnailRenderer")),
                videoId = nav.str("watchEndpoint", "videoId"),
                browseId = nav.str("browseEndpoint", "browseId"),
                explicit = explicit(r.at("subtitleBadges")),
            )
        }
        el.at("musicResponsiveListItemRenderer")?.let { r ->
            val columns = flexTexts(r)
            return ShelfItem(
                title = columns.firstOrNull() ?: return null,
                subtitle = columns.drop(1).filter { it.isNotBlank() }.joinToString(" • "),
                thumbnailUrl = thumbnail(r.at("thumbnail")),
                videoId = rowVideoId(r),
                browseId = r.str("navigationEndpoint", "browseEndpoint", "browseId"),
                explicit = explicit(r.at("badges")),
            )
        }
        el.at("musicNavigationButtonRenderer")?.let { r ->
            return ShelfItem(
                title = text(r.at("buttonText")) ?: return null,
                subtitle = "",
                browseId = r.str("clickCommand", "browseEndpoint", "browseId"),
            )
        }
        return null
    }

    // --- Moods and genres ---

    fun parseMoodAndGenres(json: JsonElement): List<MoodGenreSection> {
        val out = mutableListOf<MoodGenreSection>()
        walk(json) { key, value ->
            when (key) {
                "gridRenderer", "musicCarouselShelfRenderer" -> {
                    val title = text(value.at("header", "gridHeaderRenderer", "title"))
                        ?: text(value.at("header", "musicCarouselShelfBasicHeaderRenderer", "title")).orEmpty()
                    val items = (value.arr("items") + value.arr("contents")).mapNotNull { item ->
                        val b = item.at("musicNavigationButtonRenderer") ?: return@mapNotNull null
                        MoodGenre(
                            title = text(b.at("buttonText")) ?: return@mapNotNull null,
                            browseId = b.str("clickCommand", "browseEndpoint", "browseId") ?: return@mapNotNull null,
                            params = b.str("clickCommand", "browseEndpoint", "params"),
                            thumbnailUrl = thumbnail(b.at("thumbnail")),
                        )
                    }
                    if (items.isNotEmpty()) out += MoodGenreSection(title, items)
                    false
                }
                else -> true
            }
        }
        return out
    }

    // --- Search ---

    /**
     * The rows of a search answer: the top-result card first, then every shelf's rows. A row that
     * plays is a [SearchResult.Track] (the card's a [SearchResult.TopTrack]); one that opens a page
     * is a [SearchResult.Browse]. Music-video rows are kept only when [videos] is asked for; the
     * top card is kept whatever it is.
     */
    fun parseSearchPage(json: JsonElement, videos: Boolean = false): SearchPage {
        val rows = mutableListOf<SearchResult>()
        walk(json) { key, value ->
            when (key) {
                "musicCardShelfRenderer" -> {
                    cardResult(value)?.let { rows += it }
                    // The card's own contents (a few songs) are ordinary rows.
                    value.arr("contents").forEach { item -> rowResult(item, videos)?.let { rows += it } }
                    false
                }
                "musicShelfRenderer" -> {
                    value.arr("contents").forEach { item -> rowResult(item, videos)?.let { rows += it } }
                    false
                }
                else -> true
            }
        }
        return SearchPage(rows)
    }

    private fun cardResult(card: JsonElement): SearchResult? {
        val titleRun = card.arr("title", "runs").firstOrNull()
        val nav = card.at("onTap") ?: titleRun.at("navigationEndpoint")
        val title = text(card.at("title")) ?: return null
        val subtitleRuns = card.arr("subtitle", "runs")
        nav.str("watchEndpoint", "videoId")?.let { id ->
            return SearchResult.TopTrack(songFromRuns(id, title, subtitleRuns, thumbnail(card.at("thumbnail")), nav, card.at("subtitleBadges")))
        }
        val browseId = nav.str("browseEndpoint", "browseId") ?: return null
        return SearchResult.Browse(
            BrowseItem(
                title = title,
                subtitle = text(card.at("subtitle")).orEmpty(),
                thumbnailUrl = thumbnail(card.at("thumbnail")),
                browseId = browseId,
                type = browseType(nav, browseId),
                explicit = explicit(card.at("subtitleBadges")),
            )
        )
    }

    private fun rowResult(item: JsonElement, videos: Boolean): SearchResult? {
        val r = item.at("musicResponsiveListItemRenderer") ?: return null
        songOfRow(r)?.let { song ->
            if (song.isVideo && !videos) return null
            return SearchResult.Track(song)
        }
        val nav = r.at("navigationEndpoint")
        val browseId = nav.str("browseEndpoint", "browseId") ?: return null
        val columns = flexTexts(r)
        return SearchResult.Browse(
            BrowseItem(
                title = columns.firstOrNull() ?: return null,
                subtitle = columns.drop(1).filter { it.isNotBlank() }.joinToString(" • "),
                thumbnailUrl = thumbnail(r.at("thumbnail")),
                browseId = browseId,
                type = browseType(nav, browseId),
                explicit = explicit(r.at("badges")),
            )
        )
    }

    private fun browseType(nav: JsonElement?, browseId: String): BrowseType {
        val page = nav.str("browseEndpoint", "browseEndpointContextSupportedConfigs", "browseEndpointContextMusicConfig", "pageType")
        return when {
            page == "MUSIC_PAGE_TYPE_ARTIST" || page == "MUSIC_PAGE_TYPE_USER_CHANNEL" -> BrowseType.ARTIST
            page == "MUSIC_PAGE_TYPE_ALBUM" || page == "MUSIC_PAGE_TYPE_AUDIOBOOK" -> BrowseType.ALBUM
            page == "MUSIC_PAGE_TYPE_PLAYLIST" -> BrowseType.PLAYLIST
            page != null -> BrowseType.OTHER
            browseId.startsWith("UC") -> BrowseType.ARTIST
            browseId.startsWith("MPRE") -> BrowseType.ALBUM
            browseId.startsWith("VL") -> BrowseType.PLAYLIST
            else -> BrowseType.OTHER
        }
    }

    fun parseSearchSuggestions(json: JsonElement): List<String> {
        val out = mutableListOf<String>()
        walk(json) { key, value ->
            if (key == "searchSuggestionRenderer") {
                (value.str("navigationEndpoint", "searchEndpoint", "query") ?: text(value.at("suggestion")))?.let { out += it }
                false
            } else true
        }
        return out.distinct()
    }

    // --- Songs from rows ---

    private val DURATION = Regex("^\\d{1,2}(:\\d{2}){1,2}$")
    private val KIND_WORDS = setOf("Song", "Video", "Single", "Album", "EP", "Playlist", "Artist", "Episode", "Podcast", "Profile", "Station")

    /** The video id a list row plays, or null for a row that opens a page. */
    private fun rowVideoId(r: JsonElement): String? =
        r.str("playlistItemData", "videoId")
            ?: flexRuns(r).firstOrNull()?.firstOrNull().str("navigationEndpoint", "watchEndpoint", "videoId")
            ?: r.str("overlay", "musicItemThumbnailOverlayRenderer", "content", "musicPlayButtonRenderer", "playNavigationEndpoint", "watchEndpoint", "videoId")
            ?: r.str("navigationEndpoint", "watchEndpoint", "videoId")

    private fun flexRuns(r: JsonElement): List<List<JsonElement>> =
        r.arr("flexColumns").map { it.arr("musicResponsiveListItemFlexColumnRenderer", "text", "runs") }

    private fun flexTexts(r: JsonElement): List<String> =
        r.arr("flexColumns").map { text(it.at("musicResponsiveListItemFlexColumnRenderer", "text")).orEmpty() }

    /** A song from a list row (search, playlist, album, artist top songs), or null if it doesn't play. */
    private fun songOfRow(r: JsonElement): Song? {
        val id = rowVideoId(r) ?: return null
        val columns = flexRuns(r)
        val title = columns.firstOrNull()?.joinToString("") { it.str("text").orEmpty() }?.takeIf { it.isNotBlank() } ?: return null
        val titleNav = columns.first().firstOrNull().at("navigationEndpoint")
            ?: r.at("overlay", "musicItemThumbnailOverlayRenderer", "content", "musicPlayButtonRenderer", "playNavigationEndpoint")
        val fixed = r.arr("fixedColumns").firstNotNullOfOrNull { text(it.at("musicResponsiveListItemFixedColumnRenderer", "text")) }
        val song = songFromRuns(id, title, columns.drop(1).flatten(), thumbnail(r.at("thumbnail")), titleNav, r.at("badges"))
        return if (song.durationText == null && fixed != null && DURATION.matches(fixed)) song.copy(durationText = fixed) else song
    }

    /**
     * A song from its subtitle runs: artists are the runs that link to artist pages (with the
     * separators between them), the album the run that links to an album, the length and the
     * plays/views count are recognised by their form. Without artist links the first plain run
     * that is no kind word, count or year stands as the artist.
     */
    private fun songFromRuns(
        videoId: String,
        title: String,
        runs: List<JsonElement>,
        thumbnailUrl: String?,
        nav: JsonElement?,
        badges: JsonElement?,
    ): Song {
        fun pageOf(run: JsonElement): String? = run.str("navigationEndpoint", "browseEndpoint", "browseEndpointContextSupportedConfigs", "browseEndpointContextMusicConfig", "pageType")
        fun idOf(run: JsonElement): String? = run.str("navigationEndpoint", "browseEndpoint", "browseId")
        val texts = runs.map { it.str("text").orEmpty() }
        val artistAt = runs.indices.filter { i ->
            pageOf(runs[i]) == "MUSIC_PAGE_TYPE_ARTIST" || pageOf(runs[i]) == "MUSIC_PAGE_TYPE_USER_CHANNEL" ||
                (pageOf(runs[i]) == null && idOf(runs[i])?.startsWith("UC") == true)
        }
        val albumAt = runs.indexOfFirst { pageOf(it) == "MUSIC_PAGE_TYPE_ALBUM" || (pageOf(it) == null && idOf(it)?.startsWith("MPRE") == true) }
        val artist = if (artistAt.isNotEmpty()) {
            texts.subList(artistAt.first(), artistAt.last() + 1).joinToString("")
        } else {
            texts.map { it.trim() }.firstOrNull { t ->
                t.isNotEmpty() && t != "•" && t !in KIND_WORDS && !DURATION.matches(t) && !isCount(t) && !t.matches(Regex("^\\d{4}$"))
            }.orEmpty()
        }
        val videoType = nav.str("watchEndpoint", "watchEndpointMusicSupportedConfigs", "watchEndpointMusicConfig", "musicVideoType")
        val kind = texts.firstOrNull()?.trim()
        return Song(
            videoId = videoId,
            title = title,
            artist = artist,
            thumbnailUrl = thumbnailUrl,
            durationText = texts.map { it.trim() }.firstOrNull { DURATION.matches(it) },
            artistId = artistAt.firstOrNull()?.let { idOf(runs[it]) },
            albumName = albumAt.takeIf { it >= 0 }?.let { texts[it] },
            albumId = albumAt.takeIf { it >= 0 }?.let { idOf(runs[it]) },
            isExplicit = explicit(badges),
            isVideo = if (videoType != null) videoType != "MUSIC_VIDEO_TYPE_ATV" else kind == "Video",
            playCountText = texts.map { it.trim() }.firstOrNull { isCount(it) },
        )
    }

    private fun isCount(t: String) = t.endsWith(" plays") || t.endsWith(" views") || t.endsWith(" play") || t.endsWith(" view")

    // --- Playlists and albums ---

    fun parseBrowseHeader(json: JsonElement): BrowseHeader? {
        val header = findFirst(json, "musicResponsiveHeaderRenderer")
            ?: findFirst(json, "musicDetailHeaderRenderer")
            ?: findFirst(json, "musicEditablePlaylistDetailHeaderRenderer")?.let { findFirst(it, "musicDetailHeaderRenderer") ?: findFirst(it, "musicResponsiveHeaderRenderer") }
            ?: findFirst(json, "musicImmersiveHeaderRenderer")
            ?: findFirst(json, "musicVisualHeaderRenderer")
            ?: return null
        val title = text(header.at("title")) ?: return null
        // Albums name their artist in the strapline; the subtitle holds kind and year.
        val subtitle = listOfNotNull(text(header.at("straplineTextOne")), text(header.at("subtitle")))
            .filter { it.isNotBlank() }.joinToString(" • ").ifBlank { null }
        val art = thumbnail(header.at("thumbnail")) ?: thumbnail(header.at("foregroundThumbnail"))
        return BrowseHeader(title, subtitle, art)
    }

    /** The first page of a playlist's or album's songs, or null when the page has no song shelf. */
    fun parsePlaylistShelf(json: JsonElement): PlaylistShelfPage? {
        // Playlists have a playlist shelf; albums a plain song shelf, beside the header (two-column
        // layout) or under a detail header (single-column layout).
        val shelf = findFirst(json, "musicPlaylistShelfRenderer")
            ?: findFirst(json.at("contents", "twoColumnBrowseResultsRenderer", "secondaryContents"), "musicShelfRenderer")
            ?: findFirst(json, "musicShelfRenderer")?.takeIf { findFirst(json.at("header"), "musicDetailHeaderRenderer") != null }
            ?: return null
        val items = shelf.arr("contents")
        return PlaylistShelfPage(songsIn(items, json), continuationOf(shelf) ?: itemsContinuation(items))
    }

    /** A playlist continuation page, in the append-action or the older continuation-contents form. */
    fun parsePlaylistContinuation(json: JsonElement): PlaylistShelfPage {
        val appended = json.arr("onResponseReceivedActions")
            .flatMap { it.arr("appendContinuationItemsAction", "continuationItems") }
        if (appended.isNotEmpty()) return PlaylistShelfPage(songsIn(appended, json), itemsContinuation(appended))
        val old = json.at("continuationContents", "musicPlaylistShelfContinuation")
            ?: json.at("continuationContents", "musicShelfContinuation")
        return PlaylistShelfPage(songsIn(old.arr("contents"), json), old?.let { continuationOf(it) })
    }

    /** Songs of list rows; album rows without art or artist take the page header's. */
    private fun songsIn(items: List<JsonElement>, page: JsonElement): List<Song> {
        val songs = items.mapNotNull { it.at("musicResponsiveListItemRenderer")?.let(::songOfRow) }
        if (songs.none { it.artist.isBlank() || it.thumbnailUrl == null }) return songs
        val header = findFirst(page, "musicResponsiveHeaderRenderer") ?: findFirst(page, "musicDetailHeaderRenderer")
        val strap = header.arr("straplineTextOne", "runs").firstOrNull()
        return songs.map { s ->
            s.copy(
                artist = s.artist.ifBlank { strap.str("text").orEmpty() },
                artistId = s.artistId ?: strap.str("navigationEndpoint", "browseEndpoint", "browseId"),
                thumbnailUrl = s.thumbnailUrl ?: thumbnail(header.at("thumbnail")),
            )
        }
    }

    private fun itemsContinuation(items: List<JsonElement>): String? = items.firstNotNullOfOrNull {
        it.str("continuationItemRenderer", "continuationEndpoint", "continuationCommand", "token")
    }

    /** Every song row anywhere in the answer, for pages whose layout has no playlist shelf. */
    fun collectSongsDeep(json: JsonElement): List<Song> {
        val out = mutableListOf<Song>()
        walk(json) { key, value ->
            when (key) {
                "musicResponsiveListItemRenderer" -> { songOfRow(value)?.let { out += it }; false }
                "playlistPanelVideoRenderer" -> { panelSong(value)?.let { out += it }; false }
                else -> true
            }
        }
        return out.distinctBy { it.videoId }
    }

    /** The video ids of the rows that are music videos rather than album tracks. */
    fun musicVideoRows(json: JsonElement): Set<String> {
        val out = mutableSetOf<String>()
        walk(json) { key, value ->
            if (key == "musicResponsiveListItemRenderer") {
                songOfRow(value)?.takeIf { it.isVideo }?.let { out += it.videoId }
                false
            } else true
        }
        return out
    }

    /** Only the account's own playlists (PL…, or VLPL…, and Liked Music) can be edited. */
    fun isEditablePlaylist(browseId: String): Boolean {
        val id = browseId.removePrefix("VL")
        return id.startsWith("PL") || id == "LM" || id == "SE"
    }

    /** True when the page shows the owner's edit controls, false when it shows none, null when it can't tell. */
    fun parsePlaylistOwned(json: JsonElement): Boolean? {
        if (findFirst(json, "musicEditablePlaylistDetailHeaderRenderer") != null) return true
        val header = findFirst(json, "musicResponsiveHeaderRenderer") ?: findFirst(json, "musicDetailHeaderRenderer") ?: return null
        val editable = findFirst(header, "editablePlaylistButtonRenderer") ?: findFirst(header, "playlistEditEndpoint")
        return editable != null
    }

    fun parsePlaylistPrivacy(json: JsonElement): PlaylistPrivacy? {
        findFirst(json, "playlistEditEndpoint")?.arr("actions")?.forEach { action ->
            PlaylistPrivacy.fromApi(action.str("playlistPrivacy"))?.let { return it }
        }
        var found: PlaylistPrivacy? = null
        walk(json) { key, value ->
            if (found == null && key == "privacy") found = PlaylistPrivacy.fromApi((value as? JsonPrimitive)?.contentOrNull)
            found == null
        }
        return found
    }

    // --- Library ---

    /** The playlist tiles of a library page (liked playlists grid, landing page). */
    fun parseLibraryItemPage(json: JsonElement): ItemsPage {
        val grid = findFirst(json, "gridRenderer") ?: findFirst(json, "gridContinuation")
        val shelf = grid ?: findFirst(json, "musicShelfRenderer") ?: findFirst(json, "musicShelfContinuation")
        val items = (shelf.arr("items") + shelf.arr("contents")).mapNotNull { shelfItem(it) }
            .filter { it.browseId != null && it.browseId != "FEmusic_liked_playlists" }
        return ItemsPage(items, shelf?.let { continuationOf(it) })
    }

    /** A page of tiles behind an artist's "more" button, or its continuation. */
    fun parseShelfItemsPage(json: JsonElement): ItemsPage = parseLibraryItemPage(json)

    /** Playlist tiles in any layout of the page: every item that opens a VL… page. */
    fun looseLibraryPlaylists(json: JsonElement): List<ShelfItem> {
        val out = mutableListOf<ShelfItem>()
        walk(json) { key, value ->
            if (key == "musicTwoRowItemRenderer" || key == "musicResponsiveListItemRenderer") {
                shelfItem(JsonObject(mapOf(key to value)))?.takeIf { it.browseId?.startsWith("VL") == true }?.let { out += it }
                false
            } else true
        }
        return out.distinctBy { it.browseId }
    }

    /** The renderer names the page is built of, for the log. */
    fun describeLibrary(json: JsonElement): String {
        val names = linkedSetOf<String>()
        walk(json) { key, _ -> if (key.endsWith("Renderer")) names += key; names.size < 24 }
        return names.joinToString(", ").ifEmpty { "empty answer" }
    }

    /** True when the page asks the user to sign in instead of showing the library. */
    fun answeredSignedOut(json: JsonElement): Boolean {
        var signedOut = false
        walk(json) { key, value ->
            if (key == "messageRenderer" || key == "musicNotifierShelfRenderer" || key == "backgroundPromoRenderer") {
                val words = listOfNotNull(text(value.at("text")), text(value.at("title")), text(value.at("bodyText"))).joinToString(" ")
                if (words.contains("sign in", ignoreCase = true)) signedOut = true
            }
            !signedOut
        }
        return signedOut
    }

    fun parseHistoryPage(json: JsonElement): HistoryPage? {
        val sections = mutableListOf<HistorySection>()
        walk(json) { key, value ->
            if (key == "musicShelfRenderer" || key == "musicShelfContinuation") {
                sections += HistorySection(text(value.at("title")).orEmpty(), value.arr("contents").mapNotNull { it.at("musicResponsiveListItemRenderer")?.let(::songOfRow) })
                false
            } else true
        }
        if (sections.isEmpty()) return null
        return HistoryPage(sections, sectionListContinuation(json))
    }

    // --- Artist ---

    fun parseArtistPage(json: JsonElement): ArtistPage {
        val header = json.at("header", "musicImmersiveHeaderRenderer") ?: json.at("header", "musicVisualHeaderRenderer")
            ?: findFirst(json.at("header") ?: json, "musicResponsiveHeaderRenderer")
        val contents = json.at("contents")
        // The first song shelf holds the top songs; its title or bottom button opens them all.
        val top = findFirst(contents, "musicShelfRenderer")
        val songs = top.arr("contents").mapNotNull { it.at("musicResponsiveListItemRenderer")?.let(::songOfRow) }
        val more = top.str("bottomEndpoint", "browseEndpoint", "browseId")
            ?: top.arr("title", "runs").firstOrNull().str("navigationEndpoint", "browseEndpoint", "browseId")
        val about = findFirst(contents ?: json, "musicDescriptionShelfRenderer")
        return ArtistPage(
            name = text(header.at("title")),
            thumbnailUrl = thumbnail(header.at("thumbnail")) ?: thumbnail(header.at("foregroundThumbnail")),
            description = text(header.at("description")) ?: text(about.at("description")),
            monthlyListenerCount = text(header.at("monthlyListenerCount")),
            subscriberCountText = text(header.at("subscriptionButton", "subscribeButtonRenderer", "subscriberCountText")),
            songs = songs,
            // Every other shelf: albums, singles, videos, related artists…
            sections = shelvesIn(contents).let { all ->
                val topTitle = text(top.at("title"))
                val at = if (top == null) -1 else all.indexOfFirst { it.title == topTitle.orEmpty() }
                if (at >= 0) all.filterIndexed { i, _ -> i != at } else all
            },
            moreSongsBrowseId = more,
        )
    }

    /**
     * The artist out of a card subtitle ("Song • Artist • 3:21", "Album • Artist • 2023",
     * "Artist • 1.2M views"): the first part that is no kind word, count, year or length.
     */
    fun artistFromSubtitle(subtitle: String): String? =
        subtitle.split(" • ").map { it.trim() }.firstOrNull { t ->
            t.isNotEmpty() && t !in KIND_WORDS && !DURATION.matches(t) && !isCount(t) &&
                !t.matches(Regex("^\\d{4}$")) && !t.endsWith("subscribers") && !t.endsWith(" songs")
        }

    /** "3.4m monthly audience" → "3.4M monthly audience": counts with a capital k/M/B. */
    fun millionsCapital(text: String): String =
        Regex("(\\d)([kmb])(?![a-z])").replace(text) { it.groupValues[1] + it.groupValues[2].uppercase() }

    // --- Watch queue ---

    /**
     * The songs of a `next` answer's queue panel. The selected (now playing) item is left out
     * unless [includeCurrent]; with [songsOnly] a music video that has a song twin is replaced
     * by the twin.
     */
    fun parseWatchQueue(json: JsonElement, songsOnly: Boolean = false, includeCurrent: Boolean = false): List<Song> {
        val panel = findFirst(json, "playlistPanelRenderer") ?: return emptyList()
        return panel.arr("contents").mapNotNull { item ->
            val wrapper = item.at("playlistPanelVideoWrapperRenderer")
            val primary = wrapper?.at("primaryRenderer", "playlistPanelVideoRenderer") ?: item.at("playlistPanelVideoRenderer")
                ?: return@mapNotNull null
            if (!includeCurrent && primary.bool("selected") == true) return@mapNotNull null
            val song = panelSong(primary) ?: return@mapNotNull null
            if (songsOnly && song.isVideo) {
                val twin = wrapper.arr("counterpart").firstNotNullOfOrNull { panelSong(it.at("counterpartRenderer", "playlistPanelVideoRenderer")) }
                if (twin != null && !twin.isVideo) return@mapNotNull twin
            }
            song
        }
    }

    /** The song asked for and its twin (video ↔ song) from a `next` answer, or null if absent. */
    fun watchVersions(json: JsonElement, videoId: String): Pair<Song, Song?>? {
        val panel = findFirst(json, "playlistPanelRenderer") ?: return null
        for (item in panel.arr("contents")) {
            val wrapper = item.at("playlistPanelVideoWrapperRenderer")
            val primary = panelSong(wrapper?.at("primaryRenderer", "playlistPanelVideoRenderer") ?: item.at("playlistPanelVideoRenderer"))
            val twin = wrapper.arr("counterpart").firstNotNullOfOrNull { panelSong(it.at("counterpartRenderer", "playlistPanelVideoRenderer")) }
            if (primary?.videoId == videoId) return primary to twin
            if (twin?.videoId == videoId) return twin to primary
        }
        return null
    }

    private fun panelSong(r: JsonElement?): Song? {
        if (r == null) return null
        val id = r.str("videoId") ?: return null
        val byline = r.arr("longBylineText", "runs").ifEmpty { r.arr("shortBylineText", "runs") }
        val song = songFromRuns(id, text(r.at("title")).orEmpty(), byline, thumbnail(r), r.at("navigationEndpoint"), r.at("badges"))
        return song.copy(durationText = text(r.at("lengthText")) ?: song.durationText)
    }

    // --- Account ---

    fun parseAccount(json: JsonElement): Account? {
        val header = findFirst(json, "activeAccountHeaderRenderer") ?: return null
        return Account(
            name = text(header.at("accountName")) ?: return null,
            email = text(header.at("email")) ?: text(header.at("channelHandle")).orEmpty(),
            thumbnailUrl = header.arr("accountPhoto", "thumbnails").lastOrNull().str("url"),
        )
    }

    /** The channels of the account (own and brand), from the switcher or the chooser. */
    fun parseAccountChannels(json: JsonElement): List<AccountChannel> {
        val out = mutableListOf<AccountChannel>()
        walk(json) { key, value ->
            if (key == "accountItem" || key == "accountItemRenderer") {
                val name = text(value.at("accountName")) ?: return@walk false
                val tokens = value.arr("serviceEndpoint", "selectActiveIdentityEndpoint", "supportedTokens")
                val pageId = tokens.firstNotNullOfOrNull { it.str("pageIdToken", "pageId") }
                val dataSync = tokens.firstNotNullOfOrNull { it.str("datasyncIdToken", "datasyncIdToken") }
                out += AccountChannel(name, pageId, dataSync)
                false
            } else true
        }
        return out.distinct()
    }

    // --- JSON helpers ---

    private fun JsonElement?.at(vararg path: String): JsonElement? {
        var cur: JsonElement? = this
        for (p in path) cur = (cur as? JsonObject)?.get(p) ?: return null
        return cur
    }

    private fun JsonElement?.str(vararg path: String): String? = (at(*path) as? JsonPrimitive)?.contentOrNull

    private fun JsonElement?.bool(vararg path: String): Boolean? = (at(*path) as? JsonPrimitive)?.booleanOrNull

    private fun JsonElement?.arr(vararg path: String): List<JsonElement> = (at(*path) as? JsonArray).orEmpty()

    /** A text object: its runs joined, or its simpleText. */
    private fun text(el: JsonElement?): String? {
        if (el == null) return null
        el.str("simpleText")?.let { return it }
        val runs = (el.at("runs") as? JsonArray) ?: return null
        return runs.joinToString("") { it.str("text").orEmpty() }.takeIf { it.isNotEmpty() }
    }

    /** The largest thumbnail under a thumbnail holder, in any of the service's wrappers. */
    private fun thumbnail(el: JsonElement?): String? {
        if (el == null) return null
        val list = (el.at("thumbnails") as? JsonArray)
            ?: (findFirst(el, "thumbnails") as? JsonArray)
            ?: return null
        return list.lastOrNull().str("url")
    }

    private fun explicit(badges: JsonElement?): Boolean =
        (badges as? JsonArray).orEmpty().any { it.str("musicInlineBadgeRenderer", "icon", "iconType") == "MUSIC_EXPLICIT_BADGE" }

    /** A renderer's next-page token in the old (continuations) or new (continuation item) form. */
    private fun continuationOf(r: JsonElement): String? =
        r.arr("continuations").firstNotNullOfOrNull {
            it.str("nextContinuationData", "continuation") ?: it.str("reloadContinuationData", "continuation")
        } ?: itemsContinuation(r.arr("contents")) ?: itemsContinuation(r.arr("items"))

    /** Depth-first: the value of the first [key] anywhere under [root]. */
    private fun findFirst(root: JsonElement?, key: String): JsonElement? {
        if (root == null) return null
        var found: JsonElement? = null
        walk(root) { k, v -> if (found == null && k == key) found = v; found == null }
        return found
    }

    /**
     * Visits every key/value pair under [root] depth-first, in document order. [visit] returns
     * whether to go into that value.
     */
    private fun walk(root: JsonElement, visit: (String, JsonElement) -> Boolean) {
        when (root) {
            is JsonObject -> for ((k, v) in root) if (visit(k, v)) walk(v, visit)
            is JsonArray -> for (v in root) walk(v, visit)
            else -> Unit
        }
    }
}
