/*
 * Stand-in for the answers of YouTube Music's InnerTube API (music.youtube.com/youtubei/v1/...):
 * builds, from the Catalogue, the JSON the real service sends for browse pages (home, moods,
 * charts, new releases, artists, albums, playlists, library, the podcasts home and show pages),
 * their continuations, search (with the podcast show and episode filters), search suggestions,
 * next (the watch queue), player (streams, loudness, captions) and the account menu, in the
 * service's own renderer shapes.
 */
package stubs.catalogue

import java.util.Base64
import kotlinx.serialization.json.JsonObject
import stubs.el
import stubs.o

/** JSON for every request the app makes; [base] is the server's own address, for media urls. */
class Answers(private val base: String) {

    private fun run(text: String, endpoint: JsonObject? = null) = o("text" to text, "navigationEndpoint" to endpoint)
    private fun runs(vararg r: JsonObject) = o("runs" to r.toList())
    private fun text(t: String) = runs(run(t))
    private val dot get() = run(" • ")

    private fun browse(id: String, pageType: String, params: String? = null) = o(
        "browseEndpoint" to o(
            "browseId" to id, "params" to params,
            "browseEndpointContextSupportedConfigs" to o("browseEndpointContextMusicConfig" to o("pageType" to pageType)),
        )
    )

    private fun watch(t: Track, playlistId: String? = null) = o(
        "watchEndpoint" to o(
            "videoId" to t.id, "playlistId" to playlistId,
            "watchEndpointMusicSupportedConfigs" to o("watchEndpointMusicConfig" to o("musicVideoType" to videoType(t))),
        )
    )

    private fun videoType(t: Track) = if (t.video) "MUSIC_VIDEO_TYPE_OMV" else "MUSIC_VIDEO_TYPE_ATV"

    fun artUrl(key: String, size: Int) = "$base/art/$key.png?s=$size"
    private fun thumbs(key: String) = listOf(60, 226, 544).map { o("url" to artUrl(key, it), "width" to it, "height" to it) }
    private fun thumbnail(key: String) = o("musicThumbnailRenderer" to o("thumbnail" to o("thumbnails" to thumbs(key))))
    private fun explicit(t: Track) = if (t.explicit) listOf(o("musicInlineBadgeRenderer" to o("icon" to o("iconType" to "MUSIC_EXPLICIT_BADGE")))) else null

    private fun artistRun(t: Track) = Catalogue.artist(t.artistId)!!.let { run(it.name, browse(it.id, if (it.id.startsWith("MPSP")) SHOW_PAGE else "MUSIC_PAGE_TYPE_ARTIST")) }
    private fun albumArt(t: Track) = Catalogue.albumOf(t)?.id ?: t.id

    private fun flex(r: JsonObject) = o("musicResponsiveListItemFlexColumnRenderer" to o("text" to r))
    private fun fixed(r: JsonObject) = o("musicResponsiveListItemFixedColumnRenderer" to o("text" to r))

    /** A song or video row, as in search results, quick picks, artist top songs and playlists. */
    private fun songRow(t: Track, kindWord: Boolean = false, playlistId: String? = null): JsonObject {
        val album = Catalogue.albumOf(t)
        val second = buildList {
            if (kindWord) { add(run(if (t.video) "Video" else "Song")); add(dot) }
            add(artistRun(t))
            if (album != null) { add(dot); add(run(album.title, browse(album.id, "MUSIC_PAGE_TYPE_ALBUM"))) }
            if (t.video) { add(dot); add(run(t.plays)) }
        }
        return o(
            "musicResponsiveListItemRenderer" to o(
                "thumbnail" to thumbnail(albumArt(t)),
                "flexColumns" to listOf(
                    flex(runs(run(t.title, watch(t, playlistId)))),
                    flex(o("runs" to second)),
                    flex(text(t.plays)),
                ),
                "fixedColumns" to if (t.unlisted) null else listOf(fixed(text(Catalogue.duration(t.seconds)))),
                "playlistItemData" to o("videoId" to t.id, "playlistSetVideoId" to "set-" + t.id),
                "badges" to explicit(t),
                "overlay" to o("musicItemThumbnailOverlayRenderer" to o("content" to o("musicPlayButtonRenderer" to o("playNavigationEndpoint" to watch(t, playlistId))))),
            )
        )
    }

    /** A row that opens a page: artist, album or playlist in search results. */
    private fun browseRow(title: String, subtitle: List<JsonObject>, endpoint: JsonObject, art: String) = o(
        "musicResponsiveListItemRenderer" to o(
            "thumbnail" to thumbnail(art),
            "flexColumns" to listOf(flex(runs(run(title))), flex(o("runs" to subtitle))),
            "navigationEndpoint" to endpoint,
        )
    )

    private fun twoRow(title: String, titleEndpoint: JsonObject, subtitle: List<JsonObject>, art: String, badges: List<JsonObject>? = null) = o(
        "musicTwoRowItemRenderer" to o(
            "thumbnailRenderer" to thumbnail(art),
            "title" to runs(run(title, titleEndpoint)),
            "subtitle" to o("runs" to subtitle),
            "navigationEndpoint" to titleEndpoint,
            "subtitleBadges" to badges,
        )
    )

    private fun albumTile(a: Album, withArtist: Boolean = true) = twoRow(
        a.title, browse(a.id, "MUSIC_PAGE_TYPE_ALBUM"),
        if (withArtist) listOf(run(a.kind), dot, run(a.artist.name, browse(a.artist.id, "MUSIC_PAGE_TYPE_ARTIST")))
        else listOf(run(a.kind), dot, run(a.year.toString())),
        a.id,
        explicit(a.songs.firstOrNull { it.explicit } ?: a.songs.first()),
    )

    private fun playlistTile(p: Playlist) = twoRow(
        p.title, browse("VL" + p.id, "MUSIC_PAGE_TYPE_PLAYLIST"),
        listOf(run("Playlist"), dot, run(p.author), dot, run("${p.trackIds.size} songs")), p.id,
    )

    private fun artistTile(a: Artist) = twoRow(a.name, browse(a.id, "MUSIC_PAGE_TYPE_ARTIST"), listOf(run(a.subscribers)), a.id)

    private fun videoTile(t: Track) = twoRow(t.title, watch(t), listOf(artistRun(t), dot, run(t.plays)), t.id)

    private fun carousel(title: String, items: List<JsonObject>, strapline: String? = null, more: JsonObject? = null) = o(
        "musicCarouselShelfRenderer" to o(
            "header" to o(
                "musicCarouselShelfBasicHeaderRenderer" to o(
                    "title" to runs(run(title, more)),
                    "strapline" to strapline?.let { text(it) },
                    "moreContentButton" to more?.let { o("buttonRenderer" to o("text" to text("More"), "navigationEndpoint" to it)) },
                )
            ),
            "contents" to items,
        )
    )

    private fun shelf(title: String, items: List<JsonObject>, bottom: JsonObject? = null, continuation: String? = null) = o(
        "musicShelfRenderer" to o(
            "title" to runs(run(title, bottom)),
            "contents" to items,
            "bottomEndpoint" to bottom,
            "continuations" to continuation?.let { listOf(o("nextContinuationData" to o("continuation" to it))) },
        )
    )

    // --- Podcasts: episodes as multi-row items (pages) or list rows (search), shows as tiles or rows ---

    private fun showLink(s: Show) = browse(s.id, SHOW_PAGE)

    /** "41 min", or "1 hr 2 min" past the hour, as the service writes an episode's length. */
    private fun length(seconds: Int) = (seconds / 60).let { m -> if (m >= 60) "${m / 60} hr ${m % 60} min" else "$m min" }

    private fun episodeItem(s: Show, e: Episode) = o(
        "musicMultiRowListItemRenderer" to o(
            "thumbnail" to thumbnail(e.track.id),
            "title" to runs(run(e.track.title, watch(e.track))),
            "secondTitle" to runs(run(s.title, showLink(s))),
            "subtitle" to runs(run(e.published), dot, run(length(e.track.seconds))),
            "description" to text(e.notes),
            "playbackProgress" to o("musicPlaybackProgressRenderer" to o("playbackProgressPercentage" to 0, "durationText" to text(length(e.track.seconds)))),
            "onTap" to watch(e.track),
        )
    )

    private fun episodeRow(s: Show, e: Episode) = o(
        "musicResponsiveListItemRenderer" to o(
            "thumbnail" to thumbnail(e.track.id),
            "flexColumns" to listOf(
                flex(runs(run(e.track.title, watch(e.track)))),
                flex(runs(run("Episode"), dot, run(e.published), dot, run(s.title, showLink(s)), dot, run(length(e.track.seconds)))),
            ),
            "playlistItemData" to o("videoId" to e.track.id),
        )
    )

    private fun showTile(s: Show) = twoRow(s.title, showLink(s), listOf(run("Podcast"), dot, run(s.host)), s.id)
    private fun showRow(s: Show) = browseRow(s.title, listOf(run("Podcast"), dot, run(s.host)), showLink(s), s.id)

    /** The podcasts home: the newest episodes of every show, then the shows. */
    private fun podcastHome() = singleColumn(listOf(
        carousel("Latest episodes", Catalogue.shows.flatMap { s -> s.episodes.take(2).map { s to it } }
            .sortedByDescending { java.time.LocalDate.parse(it.second.published, DATE) }.map { (s, e) -> episodeItem(s, e) }),
        carousel("Shows for you", Catalogue.shows.map { showTile(it) }),
    ))

    /** A show page: its header, then its episodes in pages of [EPISODE_PAGE]. */
    private fun showPage(s: Show) = JsonObject(context() + o(
        "contents" to o("twoColumnBrowseResultsRenderer" to o(
            "tabs" to listOf(o("tabRenderer" to o("content" to o("sectionListRenderer" to o("contents" to listOf(
                o("musicResponsiveHeaderRenderer" to o(
                    "title" to text(s.title),
                    "straplineTextOne" to text(s.host),
                    "subtitle" to runs(run("Podcast"), dot, run(s.topic)),
                    "thumbnail" to thumbnail(s.id),
                    "description" to o("musicDescriptionShelfRenderer" to o("description" to text(s.about))),
                )),
            )))))),
            "secondaryContents" to o("sectionListRenderer" to o("contents" to listOf(
                o("musicShelfRenderer" to o("contents" to episodePage(s, 0))),
            ))),
        )),
    ))

    private fun episodePage(s: Show, offset: Int) = s.episodes.drop(offset).take(EPISODE_PAGE).map { episodeItem(s, it) } +
        listOfNotNull(if (s.episodes.size > offset + EPISODE_PAGE) continuationItem(token("show:${s.id}", offset + EPISODE_PAGE)) else null)

    /**
     * Every answer carries this same visitorData, so all callers look like one visitor. The
     * service instead issues its own value to each visitor.
     */
    private fun context() = o("responseContext" to o("visitorData" to "CgtzdHViVmlzaXRvcg%3D%3D"))

    private fun sectionList(contents: List<JsonObject>, continuation: String?) = o(
        "contents" to contents,
        "continuations" to continuation?.let { listOf(o("nextContinuationData" to o("continuation" to it))) },
    )

    private fun singleColumn(contents: List<JsonObject>, continuation: String? = null, header: JsonObject? = null) =
        JsonObject(context() + o(
            "contents" to o("singleColumnBrowseResultsRenderer" to o("tabs" to listOf(
                o("tabRenderer" to o("content" to o("sectionListRenderer" to sectionList(contents, continuation)))),
            ))),
            "header" to header,
        ))

    // --- Continuation tokens: opaque to the app, "what|offset" inside ---

    fun token(what: String, offset: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString("$what|$offset".toByteArray())

    private fun untoken(token: String): Pair<String, Int>? = runCatching {
        val plain = String(Base64.getUrlDecoder().decode(token))
        plain.substringBeforeLast('|') to plain.substringAfterLast('|').toInt()
    }.getOrNull()

    // --- Browse ---

    /** The home feed in pages of [HOME_PAGE] shelves. */
    private fun homeShelves(): List<JsonObject> {
        val songs = Catalogue.tracks.filter { !it.video }
        return listOf(
            carousel("Quick picks", songs.take(8).map { songRow(it) }, strapline = "Start radio from a song"),
            carousel("Albums for you", Catalogue.albums.map { albumTile(it) }),
            carousel("Featured playlists", Catalogue.playlists.take(4).map { playlistTile(it) }),
            carousel("Artists you might like", Catalogue.artists.map { artistTile(it) }),
            carousel("Music videos for you", Catalogue.tracks.filter { it.video }.map { videoTile(it) }),
            carousel("Long listens", songs.sortedByDescending { it.seconds }.take(5).map { songRow(it) }),
            carousel("Sunny side", Catalogue.playlist("PLstubSunnyPop")!!.trackIds.map { songRow(Catalogue.track(it)!!) }),
        )
    }

    private fun homePage(offset: Int, continuation: Boolean): JsonObject {
        val all = homeShelves()
        val page = all.drop(offset).take(HOME_PAGE)
        val next = (offset + HOME_PAGE).takeIf { it < all.size }?.let { token("home", it) }
        return if (continuation) continuationPage(page, next) else singleColumn(page, next)
    }

    private fun continuationPage(contents: List<JsonObject>, next: String?) = JsonObject(context() + o(
        "continuationContents" to o("sectionListContinuation" to sectionList(contents, next)),
    ))

    private fun moodsPage(): JsonObject = singleColumn(
        Catalogue.moods.groupBy { it.section }.map { (section, moods) ->
            o("gridRenderer" to o(
                "header" to o("gridHeaderRenderer" to o("title" to text(section))),
                "items" to moods.map { m ->
                    o("musicNavigationButtonRenderer" to o(
                        "buttonText" to text(m.title),
                        "solid" to o("leftStripeColor" to m.colour),
                        "clickCommand" to browse("FEmusic_moods_and_genres_category", "MUSIC_PAGE_TYPE_NON_MUSIC_AUDIO_TRACK_PAGE", m.params),
                    ))
                },
            ))
        }
    )

    private fun moodPage(params: String?): JsonObject? {
        val mood = Catalogue.moods.firstOrNull { it.params == params } ?: return null
        val lists = mood.playlistIds.mapNotNull { Catalogue.playlist(it) }
        val songs = lists.flatMap { it.trackIds }.distinct().mapNotNull { Catalogue.track(it) }
        return singleColumn(
            listOf(
                carousel("${mood.title} playlists", lists.map { playlistTile(it) }),
                carousel("${mood.title} songs", songs.map { songRow(it) }),
            ),
            header = o("musicHeaderRenderer" to o("title" to text(mood.title))),
        )
    }

    private fun newReleases() = singleColumn(listOf(
        o("gridRenderer" to o(
            "header" to o("gridHeaderRenderer" to o("title" to text("New albums & singles"))),
            "items" to Catalogue.albums.sortedByDescending { it.year }.map { albumTile(it) },
        )),
        carousel("New music videos", Catalogue.tracks.filter { it.video }.map { videoTile(it) }),
    ))

    private fun charts(country: String) = singleColumn(listOf(
        carousel("Top songs", Catalogue.tracks.filter { !it.video }.sortedBy { it.id.hashCode().mod(97) }.take(10).map { songRow(it) },
            strapline = if (country == "ZZ") "Global" else country),
        carousel("Top music videos", Catalogue.tracks.filter { it.video }.map { videoTile(it) }),
        carousel("Top artists", Catalogue.artists.map { artistTile(it) }),
    ))

    private fun artistPage(a: Artist): JsonObject {
        val top = Catalogue.topSongsOf(a)
        val albums = Catalogue.albums.filter { it.artist == a }
        val others = Catalogue.artists.filter { it != a }
        return singleColumn(
            listOfNotNull(
                shelf("Top songs", top.trackIds.take(5).map { songRow(Catalogue.track(it)!!) }, bottom = browse("VL" + top.id, "MUSIC_PAGE_TYPE_PLAYLIST")),
                releases(a, "albums").takeIf { it.isNotEmpty() }?.let { l -> carousel("Albums", l.map { albumTile(it, withArtist = false) }, more = browse(a.id, "MUSIC_PAGE_TYPE_ARTIST_DISCOGRAPHY", "albums")) },
                releases(a, "singles").takeIf { it.isNotEmpty() }?.let { l -> carousel("Singles & EPs", l.map { albumTile(it, withArtist = false) }, more = browse(a.id, "MUSIC_PAGE_TYPE_ARTIST_DISCOGRAPHY", "singles")) },
                Catalogue.tracks.filter { it.video && it.artistId == a.id }.takeIf { it.isNotEmpty() }?.let { l -> carousel("Videos", l.map { videoTile(it) }) },
                carousel("Fans might also like", others.map { artistTile(it) }),
                o("musicDescriptionShelfRenderer" to o("header" to text("About"), "description" to text(a.about))),
            ),
            header = o("musicImmersiveHeaderRenderer" to o(
                "title" to text(a.name),
                "description" to text(a.about),
                "thumbnail" to thumbnail(a.id),
                "subscriptionButton" to o("subscribeButtonRenderer" to o("subscriberCountText" to text(a.subscribers.substringBefore(" ")), "channelId" to a.id)),
                "monthlyListenerCount" to text(a.monthly),
            )),
        )
    }

    private fun releases(a: Artist, which: String) = Catalogue.albums.filter { it.artist == a }
        .filter { if (which == "singles") it.kind == "Single" else it.kind == "Album" || it.kind == "EP" }

    /** An artist's "more" page: all their albums, or all their singles, in a grid. */
    private fun discography(a: Artist, which: String) = singleColumn(listOf(
        o("gridRenderer" to o("items" to releases(a, which).map { albumTile(it, withArtist = false) })),
    ), header = o("musicHeaderRenderer" to o("title" to text(if (which == "singles") "Singles & EPs" else "Albums"))))

    /** Album or playlist page in the two-column layout, songs in pages of [LIST_PAGE]. */
    private fun listPage(title: String, subtitle: List<JsonObject>, strap: JsonObject?, art: String, playlistId: String, tracks: List<Track>, album: Boolean, owned: Boolean): JsonObject {
        val rows = tracks.take(LIST_PAGE).map { songRow(it, playlistId = playlistId) } + listOfNotNull(
            if (tracks.size > LIST_PAGE) continuationItem(token("list:$playlistId", LIST_PAGE)) else null
        )
        val shelfKey = if (album) "musicShelfRenderer" else "musicPlaylistShelfRenderer"
        return JsonObject(context() + o(
            "contents" to o("twoColumnBrowseResultsRenderer" to o(
                "tabs" to listOf(o("tabRenderer" to o("content" to o("sectionListRenderer" to o("contents" to listOf(
                    o("musicResponsiveHeaderRenderer" to o(
                        "title" to text(title),
                        "subtitle" to o("runs" to subtitle),
                        "straplineTextOne" to strap,
                        "secondSubtitle" to text("${tracks.size} songs"),
                        "thumbnail" to thumbnail(art),
                        "buttons" to if (owned) listOf(o("musicPlayButtonRenderer" to o())) else null,
                    )),
                )))))),
                "secondaryContents" to o("sectionListRenderer" to o("contents" to listOf(
                    o(shelfKey to o("playlistId" to playlistId, "contents" to rows)),
                ))),
            )),
            "microformat" to o("microformatDataRenderer" to o("urlCanonical" to "https://music.youtube.com/playlist?list=$playlistId")),
        ))
    }

    private fun continuationItem(token: String) = o(
        "continuationItemRenderer" to o("continuationEndpoint" to o("continuationCommand" to o("token" to token, "request" to "CONTINUATION_REQUEST_TYPE_BROWSE"))),
    )

    private fun listContinuation(playlistId: String, offset: Int): JsonObject? {
        val list = Catalogue.playlist(playlistId) ?: return null
        val tracks = list.trackIds.mapNotNull { Catalogue.track(it) }
        val rows = tracks.drop(offset).take(LIST_PAGE).map { songRow(it, playlistId = playlistId) } + listOfNotNull(
            if (tracks.size > offset + LIST_PAGE) continuationItem(token("list:$playlistId", offset + LIST_PAGE)) else null
        )
        return JsonObject(context() + o(
            "onResponseReceivedActions" to listOf(o("appendContinuationItemsAction" to o("continuationItems" to rows))),
        ))
    }

    private fun signedOut() = singleColumn(listOf(
        o("musicNotifierShelfRenderer" to o()),
        o("itemSectionRenderer" to o("contents" to listOf(o("messageRenderer" to o("text" to text("Sign in to see your library")))))),
    ))

    /** The answer to a browse request, or null for an id the catalogue doesn't know (a 404). */
    fun browse(browseId: String?, params: String?, continuation: String?, signedIn: Boolean, country: String?): JsonObject? {
        if (continuation != null) {
            val (what, offset) = untoken(continuation) ?: return null
            return when {
                what == "home" -> homePage(offset, continuation = true)
                what.startsWith("list:") -> listContinuation(what.removePrefix("list:"), offset)
                what.startsWith("show:") -> Catalogue.show(what.removePrefix("show:"))?.let { s ->
                    JsonObject(context() + o("onResponseReceivedActions" to listOf(o("appendContinuationItemsAction" to o("continuationItems" to episodePage(s, offset))))))
                }
                else -> null
            }
        }
        val id = browseId ?: return null
        return when {
            id == "FEmusic_home" && params == PODCASTS_HOME -> podcastHome()
            id == "FEmusic_home" -> homePage(0, continuation = false)
            id == "FEmusic_moods_and_genres" -> moodsPage()
            id == "FEmusic_moods_and_genres_category" -> moodPage(params)
            id == "FEmusic_new_releases" -> newReleases()
            id == "FEmusic_charts" -> charts(country ?: "ZZ")
            id == "FEmusic_explore" -> singleColumn(listOf(
                carousel("New albums & singles", Catalogue.albums.map { albumTile(it) }, more = browse("FEmusic_new_releases", "MUSIC_PAGE_TYPE_NEW_RELEASES")),
                carousel("Moods & genres", Catalogue.moods.map { m -> twoRow(m.title, browse("FEmusic_moods_and_genres_category", "MUSIC_PAGE_TYPE_NON_MUSIC_AUDIO_TRACK_PAGE", m.params), emptyList(), m.title) }),
            ))
            // For any signed-in caller the library is the first three catalogue playlists. On the
            // service it holds the playlists that account has saved.
            id == "FEmusic_liked_playlists" || id == "FEmusic_library_landing" ->
                if (!signedIn) signedOut() else singleColumn(listOf(o("gridRenderer" to o("items" to Catalogue.playlists.take(3).map { playlistTile(it) }))))
            id == "VLLM" -> if (!signedIn) signedOut() else {
                // For any signed-in caller, Liked Music is always these three catalogue songs,
                // fixed in code. The service lists the account's own liked songs.
                val liked = listOf("stubSong001", "stubSong009", "stubSong006").mapNotNull { Catalogue.track(it) }
                listPage("Liked Music", listOf(run("Auto playlist")), null, "LM", "LM", liked, album = false, owned = true)
            }
            // For any signed-in caller, history is always these same two songs under Today. The
            // service shows what the account has played.
            id == "FEmusic_history" -> if (!signedIn) signedOut() else
                singleColumn(listOf(shelf("Today", listOf("stubSong002", "stubSong007").map { songRow(Catalogue.track(it)!!) })))
            id.startsWith("MPSP") -> Catalogue.show(id)?.let { showPage(it) }
            id.startsWith("UC") -> Catalogue.artist(id)?.let { if (params == null) artistPage(it) else discography(it, params) }
            id.startsWith("MPRE") -> Catalogue.albums.firstOrNull { it.id == id }?.let { a ->
                listPage(a.title, listOf(run(a.kind), dot, run(a.year.toString())),
                    runs(run(a.artist.name, browse(a.artist.id, "MUSIC_PAGE_TYPE_ARTIST"))), a.id, a.playlistId, a.songs, album = true, owned = false)
            }
            id.startsWith("VL") -> Catalogue.playlist(id.removePrefix("VL"))?.let { p ->
                val album = Catalogue.albums.firstOrNull { it.playlistId == p.id }
                listPage(p.title, listOf(run(if (album != null) album.kind else "Playlist"), dot, run(p.author)), null,
                    album?.id ?: p.id, p.id, p.trackIds.mapNotNull { Catalogue.track(it) }, album = false, owned = false)
            }
            else -> null
        }
    }

    // --- Search ---

    fun search(query: String, params: String?): JsonObject {
        val songs = Catalogue.tracks.filter { !it.video && Catalogue.matches(query, it.title, Catalogue.artist(it.artistId)?.name, Catalogue.albumOf(it)?.title) }
        val videos = Catalogue.tracks.filter { it.video && Catalogue.matches(query, it.title, Catalogue.artist(it.artistId)?.name) }
        val albums = Catalogue.albums.filter { Catalogue.matches(query, it.title, it.artist.name) }
        val artists = Catalogue.artists.filter { Catalogue.matches(query, it.name) }
        val lists = Catalogue.playlists.filter { it.id.startsWith("PLstub") && !it.id.startsWith("PLstubTop") && Catalogue.matches(query, it.title, it.author) }
        val songRows = songs.map { songRow(it) }
        val videoRows = videos.map { songRow(it) }
        val albumRows = albums.map { a -> browseRow(a.title, listOf(run(a.kind), dot, run(a.artist.name, browse(a.artist.id, "MUSIC_PAGE_TYPE_ARTIST")), dot, run(a.year.toString())), browse(a.id, "MUSIC_PAGE_TYPE_ALBUM"), a.id) }
        val artistRows = artists.map { a -> browseRow(a.name, listOf(run("Artist"), dot, run(a.subscribers)), browse(a.id, "MUSIC_PAGE_TYPE_ARTIST"), a.id) }
        val listRows = lists.map { p -> browseRow(p.title, listOf(run("Playlist"), dot, run(p.author), dot, run("${p.trackIds.size} songs")), browse("VL" + p.id, "MUSIC_PAGE_TYPE_PLAYLIST"), p.id) }
        val sections: List<JsonObject> = when (params) {
            SONGS -> listOf(shelf("Songs", songRows))
            VIDEOS -> listOf(shelf("Videos", videoRows))
            ALBUMS -> listOf(shelf("Albums", albumRows))
            ARTISTS -> listOf(shelf("Artists", artistRows))
            PLAYLISTS -> listOf(shelf("Community playlists", listRows))
            PODCASTS_SHOWS -> listOf(shelf("Podcasts", Catalogue.shows.filter { Catalogue.matches(query, it.title, it.host, it.topic) }.map { showRow(it) }))
            PODCASTS_EPISODES -> listOf(shelf("Episodes", Catalogue.shows.flatMap { s ->
                s.episodes.filter { Catalogue.matches(query, it.track.title, s.title, s.host) }.map { episodeRow(s, it) }
            }))
            else -> {
                // All results: a top-result card, then one shelf per kind (the kind word leads
                // each row's subtitle, as the service writes it).
                val top = (songs + videos).firstOrNull()
                listOfNotNull(
                    top?.let { t ->
                        o("musicCardShelfRenderer" to o(
                            "title" to runs(run(t.title, watch(t))),
                            "subtitle" to runs(run(if (t.video) "Video" else "Song"), dot, artistRun(t), dot, run(if (t.unlisted) t.plays else Catalogue.duration(t.seconds))),
                            "thumbnail" to thumbnail(albumArt(t)),
                            "onTap" to watch(t),
                            "subtitleBadges" to explicit(t),
                        ))
                    },
                    songs.takeIf { it.isNotEmpty() }?.let { l -> shelf("Songs", l.map { songRow(it, kindWord = true) }) },
                    videos.takeIf { it.isNotEmpty() }?.let { l -> shelf("Videos", l.map { songRow(it, kindWord = true) }) },
                    albumRows.takeIf { it.isNotEmpty() }?.let { shelf("Albums", it) },
                    artistRows.takeIf { it.isNotEmpty() }?.let { shelf("Artists", it) },
                    listRows.takeIf { it.isNotEmpty() }?.let { shelf("Community playlists", it) },
                )
            }
        }
        return JsonObject(context() + o(
            "contents" to o("tabbedSearchResultsRenderer" to o("tabs" to listOf(
                o("tabRenderer" to o("content" to o("sectionListRenderer" to o("contents" to sections)))),
            ))),
        ))
    }

    fun suggestions(input: String): JsonObject {
        val words = (Catalogue.tracks.map { it.title } + Catalogue.artists.map { it.name } + Catalogue.albums.map { it.title }).distinct()
        val hits = words.filter { it.startsWith(input.trim(), ignoreCase = true) || Catalogue.matches(input, it) }.take(7)
        return JsonObject(context() + o("contents" to listOf(o("searchSuggestionsSectionRenderer" to o("contents" to hits.map { s ->
            o("searchSuggestionRenderer" to o("suggestion" to text(s), "navigationEndpoint" to o("searchEndpoint" to o("query" to s))))
        })))))
    }

    // --- Next: the watch queue ---

    private fun panelVideo(t: Track, selected: Boolean, playlistId: String) = o(
        "playlistPanelVideoRenderer" to o(
            "videoId" to t.id,
            "title" to text(t.title),
            "longBylineText" to o("runs" to buildList {
                add(artistRun(t))
                Catalogue.albumOf(t)?.let { a -> add(dot); add(run(a.title, browse(a.id, "MUSIC_PAGE_TYPE_ALBUM"))); add(dot); add(run(a.year.toString())) }
                if (t.video) { add(dot); add(run(t.plays)) }
            }),
            "shortBylineText" to runs(artistRun(t)),
            "lengthText" to text(Catalogue.duration(t.seconds)),
            "thumbnail" to o("thumbnails" to thumbs(albumArt(t))),
            "selected" to selected,
            "navigationEndpoint" to watch(t, playlistId),
            "badges" to explicit(t),
        )
    )

    fun next(videoId: String?, web: Boolean, continuation: String?): JsonObject? {
        if (web) return webNext(videoId, continuation)
        val seed = Catalogue.track(videoId ?: return null) ?: return null
        val playlistId = "RDAMVM" + seed.id
        val items = Catalogue.queueFor(seed).map { t ->
            val twin = t.counterpart?.let { Catalogue.track(it) }
            if (twin == null) panelVideo(t, t == seed, playlistId)
            else o("playlistPanelVideoWrapperRenderer" to o(
                "primaryRenderer" to panelVideo(t, t == seed, playlistId),
                "counterpart" to listOf(o("counterpartRenderer" to panelVideo(twin, false, playlistId), "segmentMap" to o())),
            ))
        }
        return JsonObject(context() + o(
            "contents" to o("singleColumnMusicWatchNextResultsRenderer" to o("tabbedRenderer" to o("watchNextTabbedResultsRenderer" to o("tabs" to listOf(
                o("tabRenderer" to o("title" to "Up next", "content" to o("musicQueueRenderer" to o("content" to o("playlistPanelRenderer" to o(
                    "title" to "Mix - ${seed.title}", "playlistId" to playlistId, "contents" to items, "isInfinite" to true,
                )))))),
                o("tabRenderer" to o("title" to "Lyrics", "endpoint" to browse("MPLYt_" + seed.id, "MUSIC_PAGE_TYPE_TRACK_LYRICS"))),
                o("tabRenderer" to o("title" to "Related", "endpoint" to browse("MPTRt_" + seed.id, "MUSIC_PAGE_TYPE_TRACK_RELATED"))),
            ))))),
            "currentVideoEndpoint" to watch(seed, playlistId),
        ))
    }

    /** The website's watch-next: chapter markers and the comment section with its first-page token. */
    private fun webNext(videoId: String?, continuation: String?): JsonObject? {
        if (continuation != null) return commentsPage(continuation)
        val t = Catalogue.track(videoId ?: return null) ?: return null
        // Every video gets the same two chapter markers, at 0 and 2 seconds. They match the fixed
        // "0:00 Intro" and "0:02 Theme" lines that player appends to the description. The service
        // takes chapters from the timestamps in each video's own description.
        val markers = listOf(0 to "Intro", 2 to "Theme").map { (at, title) ->
            o("macroMarkersListItemRenderer" to o(
                "title" to o("simpleText" to title),
                "onTap" to o("watchEndpoint" to o("videoId" to t.id, "startTimeSeconds" to at)),
                "thumbnail" to o("thumbnails" to thumbs(t.id)),
            ))
        }
        return JsonObject(context() + o(
            "contents" to o("twoColumnWatchNextResults" to o("results" to o("results" to o("contents" to listOf(
                o("itemSectionRenderer" to o(
                    "sectionIdentifier" to "comment-item-section",
                    "contents" to listOf(continuationItem(token("comments:${t.id}", 0))),
                )),
            ))))),
            "engagementPanels" to listOf(o("engagementPanelSectionListRenderer" to o("content" to o("macroMarkersListRenderer" to o("contents" to markers))))),
        ))
    }

    /** Comments per video: two to start with, then whatever the app posts. */
    private val comments = java.util.concurrent.ConcurrentHashMap<String, MutableList<Comment>>()
    private class Comment(val id: String, val author: String, val text: String, var likes: Int, var liked: Boolean = false, val mine: Boolean = false)

    private fun commentsOf(videoId: String) = comments.computeIfAbsent(videoId) {
        mutableListOf(
            Comment("c1-$videoId", "@harbourfan", "This one never gets old.", 41),
            Comment("c2-$videoId", "@nightdriver", "Played it three times on the way home.", 7),
        )
    }

    /** One comment as the website's entity mutations carry it. */
    private fun commentMutations(c: Comment): List<JsonObject> = listOf(
        o("entityKey" to "key-${c.id}", "type" to "ENTITY_MUTATION_TYPE_REPLACE", "payload" to o("commentEntityPayload" to o(
            "key" to "key-${c.id}",
            "properties" to o("commentId" to c.id, "content" to o("content" to c.text), "publishedTime" to "1 day ago"),
            "author" to o("displayName" to c.author, "avatarThumbnailUrl" to artUrl("avatar-" + c.author, 88), "isCreator" to false, "isCurrentUser" to c.mine),
            "toolbar" to o("likeCountNotliked" to c.likes.toString(), "likeCountLiked" to (c.likes + 1).toString(), "replyCount" to "0"),
        ))),
        o("entityKey" to "state-${c.id}", "payload" to o("engagementToolbarStateEntityPayload" to o(
            "key" to "state-${c.id}", "likeState" to if (c.liked) "TOOLBAR_LIKE_STATE_LIKED" else "TOOLBAR_LIKE_STATE_INDIFFERENT",
        ))),
        o("entityKey" to "surface-${c.id}", "payload" to o("engagementToolbarSurfaceEntityPayload" to o(
            "key" to "surface-${c.id}",
            "likeCommand" to o("innertubeCommand" to o("performCommentActionEndpoint" to o("action" to "like:${c.id}"))),
            "unlikeCommand" to o("innertubeCommand" to o("performCommentActionEndpoint" to o("action" to "unlike:${c.id}"))),
            "replyCommand" to o("innertubeCommand" to o("showDialogCommand" to o("panelLoadingStrategy" to o("inlineContent" to o("dialogViewModel" to o(
                "replyButton" to o("buttonViewModel" to o("onTap" to o("innertubeCommand" to o(
                    "commandMetadata" to o("webCommandMetadata" to o("apiUrl" to "/youtubei/v1/comment/create_comment_reply")),
                    "createCommentReplyEndpoint" to o("createReplyParams" to "reply:${c.id}"),
                )))),
            )))))),
        ))),
    )

    private fun commentsPage(token: String): JsonObject? {
        val (what, _) = untoken(token) ?: return null
        if (!what.startsWith("comments:")) return null
        val list = commentsOf(what.removePrefix("comments:")).toList()
        val threads = list.map { c ->
            o("commentThreadRenderer" to o("commentViewModel" to o("commentViewModel" to o(
                "commentKey" to "key-${c.id}", "toolbarStateKey" to "state-${c.id}", "toolbarSurfaceKey" to "surface-${c.id}",
            ))))
        }
        return JsonObject(context() + o(
            "onResponseReceivedEndpoints" to listOf(
                o("reloadContinuationItemsCommand" to o("slot" to "RELOAD_CONTINUATION_SLOT_HEADER", "continuationItems" to listOf(
                    o("commentsHeaderRenderer" to o("createRenderer" to o("commentSimpleboxRenderer" to o("submitButton" to o("buttonRenderer" to o("serviceEndpoint" to o(
                        "createCommentEndpoint" to o("createCommentParams" to "create:" + what.removePrefix("comments:")),
                    ))))))),
                ))),
                o("reloadContinuationItemsCommand" to o("slot" to "RELOAD_CONTINUATION_SLOT_BODY", "continuationItems" to threads)),
            ),
            "frameworkUpdates" to o("entityBatchUpdate" to o("mutations" to list.flatMap { commentMutations(it) })),
        ))
    }

    /** Posts a comment (create:<videoId>) or a reply (reply:<commentId>) as the signed-in user. */
    fun postComment(params: String?, text: String?, signedIn: Boolean): JsonObject? {
        if (!signedIn || params == null || text.isNullOrBlank()) return null
        val videoId = when {
            params.startsWith("create:") -> params.removePrefix("create:")
            params.startsWith("reply:") -> comments.entries.firstOrNull { e -> e.value.any { it.id == params.removePrefix("reply:") } }?.key
            else -> null
        } ?: return null
        val list = commentsOf(videoId)
        // The new comment is kept only in this object's memory, so it is lost when the server
        // stops. A reply (reply:<commentId>) is added as another top-level comment on the parent's
        // video, not nested under the parent as the service shows replies. Ids count on from the
        // list size, so after the two seeded comments the first post on a video is c3-<videoId>.
        val c = Comment("c${list.size + 1}-$videoId", "@standin", text, 0, mine = true)
        list += c
        return JsonObject(context() + o(
            "actionResult" to o("status" to "STATUS_SUCCEEDED"),
            "frameworkUpdates" to o("entityBatchUpdate" to o("mutations" to commentMutations(c))),
        ))
    }

    /** like:<id> / unlike:<id>. */
    fun commentAction(action: String?, signedIn: Boolean): JsonObject {
        val id = action?.substringAfter(':')
        val c = comments.values.flatten().firstOrNull { it.id == id }
        val ok = signedIn && c != null && (action!!.startsWith("like:") || action.startsWith("unlike:"))
        if (ok) c!!.liked = action!!.startsWith("like:")
        return JsonObject(context() + o("actionResults" to listOf(o("status" to if (ok) "STATUS_SUCCEEDED" else "STATUS_FAILED"))))
    }

    // --- Player ---

    fun player(videoId: String?): JsonObject? {
        val t = Catalogue.track(videoId ?: return null) ?: return JsonObject(o(
            "playabilityStatus" to o("status" to "ERROR", "reason" to "This video is unavailable"),
        ))
        if (t.refused) return JsonObject(context() + o(
            "playabilityStatus" to o("status" to "UNPLAYABLE", "reason" to "This song isn't available in your country"),
        ))
        val seconds = Media.seconds(t)
        fun format(f: Media.Format, video: Boolean): JsonObject {
            val length = Media.bytes(t, f).size
            // Each stream url points back at this server's /videoplayback, with the id, itag and
            // byte length in the query and no signature. It keeps working for as long as the
            // server runs, whatever expiresInSeconds says. The service's stream urls point to its
            // own media hosts and stop working once they expire.
            return o(
                "itag" to f.itag,
                "url" to "$base/videoplayback?id=${t.id}&itag=${f.itag}&clen=$length",
                "mimeType" to f.mime,
                "bitrate" to f.kbps * 1000,
                "averageBitrate" to f.kbps * 1000,
                "contentLength" to length.toString(),
                "approxDurationMs" to (seconds * 1000).toString(),
                "width" to if (video) Media.size(f).first else null,
                "height" to if (video) Media.size(f).second else null,
                "qualityLabel" to if (video) "${Media.size(f).second}p" else null,
                "audioSampleRate" to if (!video || f == Media.Format.MUXED) Media.rate(f, seconds).toString() else null,
                "audioChannels" to if (!video || f == Media.Format.MUXED) 2 else null,
                "loudnessDb" to if (!video) t.loudnessDb else null,
            )
        }
        return JsonObject(context() + o(
            "playabilityStatus" to o("status" to "OK"),
            "videoDetails" to o(
                "videoId" to t.id, "title" to t.title, "author" to Catalogue.artist(t.artistId)!!.name,
                "channelId" to t.artistId, "lengthSeconds" to seconds.toString(), "isLive" to false,
                "shortDescription" to (Catalogue.episode(t.id)?.notes ?: "${t.title} by ${Catalogue.artist(t.artistId)!!.name}") + "\n\n0:00 Intro\n0:02 Theme",
                "musicVideoType" to videoType(t),
                "thumbnail" to o("thumbnails" to thumbs(albumArt(t))),
            ),
            "playerConfig" to o("audioConfig" to o("loudnessDb" to t.loudnessDb, "perceptualLoudnessDb" to t.loudnessDb - 14)),
            "streamingData" to o(
                "expiresInSeconds" to "21540",
                "formats" to listOf(format(Media.Format.MUXED, true)),
                // A podcast video comes in two qualities.
                "adaptiveFormats" to listOfNotNull(format(Media.Format.VIDEO, true), Catalogue.episode(t.id)?.let { format(Media.Format.VIDEO_HI, true) },
                    format(Media.Format.AAC, false), format(Media.Format.OPUS, false)),
            ),
            "captions" to o("playerCaptionsTracklistRenderer" to o(
                "captionTracks" to listOf(o("baseUrl" to "$base/api/timedtext?v=${t.id}&lang=en", "name" to text("English"), "languageCode" to "en", "kind" to "asr")),
                "audioTracks" to listOf(o("captionTrackIndices" to listOf(0), "audioTrackId" to "en.4")),
                "defaultAudioTrackIndex" to 0,
            )),
        ))
    }

    /** Timed-text captions (srv3): the title and the artist, one line each. */
    fun captions(videoId: String?): String? {
        // The captions are always two lines: the title from 0.5 s to 2 s (t 500, d 1500) and the
        // artist from 2 s to 3.8 s (t 2000, d 1800). The player answer labels the track as
        // speech-recognised (kind asr), whereas the service's asr captions transcribe the audio
        // itself.
        val t = Catalogue.track(videoId ?: return null) ?: return null
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><timedtext format=\"3\"><body>" +
            "<p t=\"500\" d=\"1500\">${t.title}</p>" +
            "<p t=\"2000\" d=\"1800\">${Catalogue.artist(t.artistId)!!.name}</p></body></timedtext>"
    }

    // --- Account ---

    fun accountMenu(signedIn: Boolean): JsonObject? = if (!signedIn) null else JsonObject(context() + o(
        "actions" to listOf(o("openPopupAction" to o("popup" to o("multiPageMenuRenderer" to o(
            "header" to o("activeAccountHeaderRenderer" to o(
                "accountName" to text("Stand-in Listener"),
                "email" to text("listener@example.com"),
                "channelHandle" to text("@standin"),
                "accountPhoto" to o("thumbnails" to thumbs("account")),
            )),
        ))))),
    ))

    /** The account's channels (its own and one brand channel), as the switcher and chooser list them. */
    fun channels(signedIn: Boolean): JsonObject? = if (!signedIn) null else JsonObject(context() + o(
        "data" to o("actions" to listOf(o("getMultiPageMenuAction" to o("menu" to o("multiPageMenuRenderer" to o("sections" to listOf(
            o("accountSectionListRenderer" to o("contents" to listOf(o("accountItemSectionRenderer" to o("contents" to listOf(
                channel("Stand-in Listener", null, "111111111111111111111"),
                channel("Stand-in Radio (brand)", "102030405060708090", "222222222222222222222"),
            )))))),
        ))))))),
    ))

    private fun channel(name: String, pageId: String?, dataSync: String) = o("accountItem" to o(
        "accountName" to o("simpleText" to name),
        "accountPhoto" to o("thumbnails" to thumbs("avatar-$name")),
        "serviceEndpoint" to o("selectActiveIdentityEndpoint" to o("supportedTokens" to listOfNotNull(
            pageId?.let { o("pageIdToken" to o("pageId" to it)) },
            o("datasyncIdToken" to o("datasyncIdToken" to "$dataSync||")),
        ))),
    ))

    companion object {
        /** Shelves per home page and songs per playlist page, small so continuations are exercised. */
        const val HOME_PAGE = 3
        const val LIST_PAGE = 4
        /** Episodes per show page, small so a show's continuation is exercised. */
        const val EPISODE_PAGE = 3
        const val SHOW_PAGE = "MUSIC_PAGE_TYPE_PODCAST_SHOW_DETAIL_PAGE"
        private val DATE = java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy", java.util.Locale.ENGLISH)
        // The podcasts home: the home browse with the podcasts chip's params (PodcastsHomePage).
        const val PODCASTS_HOME = "ggNCSgQIDBADSgQICRABSgQIBxABSgQICBABSgQIDhABSgQIBBABSgQIAxABSgQIDRABSgQIChABSgQIBhABSgQIBRAB"
        // The search filter params the app sends (SearchFilter and the podcast searches).
        const val SONGS = "EgWKAQIIAWoKEAkQChAFEAMQBA=="
        const val VIDEOS = "EgWKAQIQAWoKEAkQChAFEAMQBA=="
        const val ALBUMS = "EgWKAQIYAWoKEAkQChAFEAMQBA=="
        const val ARTISTS = "EgWKAQIgAWoKEAkQChAFEAMQBA=="
        const val PLAYLISTS = "EgWKAQIoAWoKEAkQChAFEAMQBA=="
        const val PODCASTS_EPISODES = "EgWKAQJIAWoKEAkQChAFEAMQBA=="
        const val PODCASTS_SHOWS = "EgWKAQJQAWoKEAkQChAFEAMQBA=="
    }
}
