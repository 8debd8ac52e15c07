/*
 * Feeds InnertubeParser small hand-written JSON shaped like YouTube Music responses and checks the
 * fields it picks out. The helper builders make an artist run, a search row whose title run
 * carries a watch endpoint and video type, and a queue panel entry. The tests combine these into
 * search pages, watch queues, continuations, artist pages and library grids. Each test checks both
 * the kept values and what is dropped or skipped.
 */
package com.drameto.data.innertube

import com.drameto.data.model.BrowseType
import com.drameto.data.model.SearchResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class InnertubeParserTest {
    /**
     * jsonObject throws if the top-level value is not an object.
     */
    private fun json(text: String): JsonObject = Json.parseToJsonElement(text.trimIndent()).jsonObject

    /**
     * An artist credit: text plus a browse endpoint whose page type marks it as an artist page.
     * This sets it apart from the album run, whose browse endpoint has no page type.
     */
    private fun artist(name: String, id: String) =
        """{"text":"$name","navigationEndpoint":{"browseEndpoint":{"browseId":"$id","browseEndpointContextSupportedConfigs":{"browseEndpointContextMusicConfig":{"pageType":"MUSIC_PAGE_TYPE_ARTIST"}}}}}"""

    /**
     * The first column is the title run, with a watch endpoint carrying the id and musicVideoType.
     * The caller supplies the second column's runs. playlistItemData repeats the id.
     */
    private fun row(id: String, title: String, type: String, second: String) = """
        {"musicResponsiveListItemRenderer":{
          "flexColumns":[
            {"musicResponsiveListItemFlexColumnRenderer":{"text":{"runs":[{"text":"$title","navigationEndpoint":{"watchEndpoint":{"videoId":"$id",
              "watchEndpointMusicSupportedConfigs":{"watchEndpointMusicConfig":{"musicVideoType":"$type"}}}}}]}}},
            {"musicResponsiveListItemFlexColumnRenderer":{"text":{"runs":[$second]}}}],
          "playlistItemData":{"videoId":"$id"}}}"""

    @Test
    fun `search rows keep joint artist credits, album and length, and drop videos unless asked`() {
        // The second column reads artist, " & ", artist, " • ", album linked by browse id, " • ",
        // length. The expected result joins both names as written, takes the first artist's id,
        // and keeps the album name, its id and the length.
        val second = artist("Ana", "UCana") + """,{"text":" & "},""" + artist("Bo", "UCbo") +
            """,{"text":" • "},{"text":"Sea","navigationEndpoint":{"browseEndpoint":{"browseId":"MPREsea"}}},{"text":" • "},{"text":"3:05"}"""
        // A row with no watch endpoint, only a browse endpoint, whose subtitle begins with
        // "Album"; it is expected back as a Browse item of type ALBUM.
        val album = """{"musicResponsiveListItemRenderer":{"flexColumns":[
            {"musicResponsiveListItemFlexColumnRenderer":{"text":{"runs":[{"text":"Sea"}]}}},
            {"musicResponsiveListItemFlexColumnRenderer":{"text":{"runs":[{"text":"Album"},{"text":" • "},{"text":"Ana"}]}}}],
            "navigationEndpoint":{"browseEndpoint":{"browseId":"MPREsea"}}}}"""
        val page = json("""{"contents":{"sectionListRenderer":{"contents":[{"musicShelfRenderer":{"contents":[
            ${row("song1234567", "Tide", "MUSIC_VIDEO_TYPE_ATV", second)},
            ${row("video123456", "Tide (Video)", "MUSIC_VIDEO_TYPE_OMV", artist("Ana", "UCana"))},
            $album]}}]}}}""")

        val rows = InnertubeParser.parseSearchPage(page).rows
        val song = (rows[0] as SearchResult.Track).song
        assertEquals("Ana & Bo", song.artist)
        assertEquals("UCana", song.artistId)
        assertEquals("Sea" to "MPREsea", song.albumName to song.albumId)
        assertEquals("3:05", song.durationText)
        val browse = (rows[1] as SearchResult.Browse).item
        assertEquals(BrowseType.ALBUM, browse.type)
        assertEquals(2, rows.size)

        // With videos = true the video row stays at index 1 and is flagged isVideo.
        val withVideos = InnertubeParser.parseSearchPage(page, videos = true).rows
        assertTrue((withVideos[1] as SearchResult.Track).song.isVideo)
    }

    /**
     * A queue entry with its id, title, selected flag, Ana as byline, a 3:05 length and a watch
     * endpoint carrying its video type.
     */
    private fun panel(id: String, title: String, type: String, selected: Boolean = false) =
        """{"playlistPanelVideoRenderer":{"videoId":"$id","title":{"runs":[{"text":"$title"}]},"selected":$selected,
            "longBylineText":{"runs":[${artist("Ana", "UCana")}]},"lengthText":{"runs":[{"text":"3:05"}]},
            "navigationEndpoint":{"watchEndpoint":{"videoId":"$id","watchEndpointMusicSupportedConfigs":{"watchEndpointMusicConfig":{"musicVideoType":"$type"}}}}}}"""

    /**
     * The queue holds the selected seed first, then a wrapper whose primary entry is a video and
     * whose counterpart is the same track as a song.
     */
    private val queue = json("""{"contents":{"playlistPanelRenderer":{"contents":[
        ${panel("seed1234567", "Seed", "MUSIC_VIDEO_TYPE_ATV", selected = true)},
        {"playlistPanelVideoWrapperRenderer":{
          "primaryRenderer":${panel("video123456", "Clip", "MUSIC_VIDEO_TYPE_OMV")},
          "counterpart":[{"counterpartRenderer":${panel("song1234567", "Clip", "MUSIC_VIDEO_TYPE_ATV")}}]}}]}}}""")

    @Test
    fun `watch queue leaves out the playing song unless asked and swaps videos for songs when songs only`() {
        // The selected seed is left out by default and kept with includeCurrent. songsOnly
        // replaces the wrapper's video with its song counterpart.
        assertEquals(listOf("video123456"), InnertubeParser.parseWatchQueue(queue).map { it.videoId })
        assertEquals(listOf("seed1234567", "video123456"), InnertubeParser.parseWatchQueue(queue, includeCurrent = true).map { it.videoId })
        assertEquals(listOf("song1234567"), InnertubeParser.parseWatchQueue(queue, songsOnly = true).map { it.videoId })
        // Returns the entry with that id and its counterpart, or null when the id isn't in the
        // queue.
        val (self, twin) = InnertubeParser.watchVersions(queue, "video123456")!!
        assertTrue(self.isVideo)
        assertEquals("song1234567", twin?.videoId)
        assertNull(InnertubeParser.watchVersions(queue, "missing1234"))
    }

    @Test
    fun `playlist continuations are read in both the append-action and the older form`() {
        // In the append-action form, the rows come first and a trailing continuationItemRenderer
        // carries the next token.
        val append = json("""{"onResponseReceivedActions":[{"appendContinuationItemsAction":{"continuationItems":[
            ${row("song1234567", "Tide", "MUSIC_VIDEO_TYPE_ATV", artist("Ana", "UCana"))},
            {"continuationItemRenderer":{"continuationEndpoint":{"continuationCommand":{"token":"next-page"}}}}]}}]}""")
        // In the older form, contents sit beside a continuations list holding
        // nextContinuationData.
        val older = json("""{"continuationContents":{"musicPlaylistShelfContinuation":{
            "contents":[${row("song7654321", "Ebb", "MUSIC_VIDEO_TYPE_ATV", artist("Ana", "UCana"))}],
            "continuations":[{"nextContinuationData":{"continuation":"older-next"}}]}}}""")

        val a = InnertubeParser.parsePlaylistContinuation(append)
        assertEquals(listOf("song1234567"), a.songs.map { it.videoId })
        assertEquals("next-page", a.continuation)
        val b = InnertubeParser.parsePlaylistContinuation(older)
        assertEquals(listOf("song7654321"), b.songs.map { it.videoId })
        assertEquals("older-next", b.continuation)
    }

    @Test
    fun `an artist page's first song shelf is its top songs and the rest are its sections`() {
        // The header gives the name and the listener line. The first musicShelfRenderer holds the
        // songs and a bottomEndpoint. A carousel follows.
        val page = json("""{"header":{"musicImmersiveHeaderRenderer":{"title":{"runs":[{"text":"Ana"}]},
            "monthlyListenerCount":{"runs":[{"text":"3.4m monthly audience"}]}}},
          "contents":{"sectionListRenderer":{"contents":[
            {"musicShelfRenderer":{"title":{"runs":[{"text":"Top songs"}]},"contents":[${row("song1234567", "Tide", "MUSIC_VIDEO_TYPE_ATV", artist("Ana", "UCana"))}],
              "bottomEndpoint":{"browseEndpoint":{"browseId":"VLPLana"}}}},
            {"musicCarouselShelfRenderer":{"header":{"musicCarouselShelfBasicHeaderRenderer":{"title":{"runs":[{"text":"Albums"}]}}},
              "contents":[{"musicTwoRowItemRenderer":{"title":{"runs":[{"text":"Sea"}]},"subtitle":{"runs":[{"text":"Album"}]},
                "navigationEndpoint":{"browseEndpoint":{"browseId":"MPREsea"}}}}]}}]}}}""")

        val artist = InnertubeParser.parseArtistPage(page)
        assertEquals("Ana", artist.name)
        assertEquals(listOf("song1234567"), artist.songs.map { it.videoId })
        // moreSongsBrowseId comes from the song shelf's bottomEndpoint.
        assertEquals("VLPLana", artist.moreSongsBrowseId)
        // The song shelf is not repeated among the sections, so the carousel is the only section.
        assertEquals(listOf("Albums"), artist.sections.map { it.title })
        assertEquals("MPREsea", artist.sections.single().items.single().browseId)
        // millionsCapital turns the lowercase "m" in "3.4m" into "M" and leaves the rest as it is.
        assertEquals("3.4M monthly audience", InnertubeParser.millionsCapital(artist.monthlyListenerCount!!))
    }

    @Test
    fun `the artist of a card subtitle skips kind words, counts and years`() {
        // Parts are split at " • ". Kind words, years, lengths and view counts are skipped, and
        // null comes back when no part is left.
        assertEquals("Ana", InnertubeParser.artistFromSubtitle("Album • Ana • 2023"))
        assertEquals("Bo", InnertubeParser.artistFromSubtitle("Song • Bo • 3:05"))
        assertNull(InnertubeParser.artistFromSubtitle("Video • 1.2M views"))
    }

    @Test
    fun `a library grid hands on the token of the continuation after its tiles`() {
        val page = json("""{"contents":{"gridRenderer":{"items":[
            {"musicTwoRowItemRenderer":{"title":{"runs":[{"text":"Sea"}]},"subtitle":{"runs":[{"text":"Album"}]},
              "navigationEndpoint":{"browseEndpoint":{"browseId":"MPREsea"}}}},
            {"continuationItemRenderer":{"continuationEndpoint":{"continuationCommand":{"token":"grid-next"}}}}]}}}""")

        // The tiles become items, and the token of the trailing continuationItemRenderer becomes
        // the continuation.
        val grid = InnertubeParser.parseLibraryItemPage(page)
        assertEquals(listOf("MPREsea"), grid.items.map { it.browseId })
        assertEquals("grid-next", grid.continuation)
    }
}
