/*
 * Checks reading a Spotify library and matching tracks through a session cookie, against a local
 * HttpServer that answers POSTs on /query by their operationName. Each test gets a fresh server on
 * a free loopback port, reached through the klang.spotify.host system property, and each operation
 * asked is recorded in asked so calls can be counted.
 */
package com.drameto.data.spotify

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Reading the user's Spotify library through the borrowed session, against a loopback stand-in. */
class SpotifyLibraryTest {
    private lateinit var server: HttpServer
    private val asked = mutableListOf<String>()

    /**
     * Builds one search hit as the searchTracks answer nests it: uri, name, first artist and
     * length in ms.
     */
    private fun track(uri: String, name: String, artist: String, ms: Long) =
        """{"track":{"_uri":"$uri","data":{"name":"$name","artists":{"items":[{"profile":{"name":"$artist"}}]},
           "duration":{"totalMilliseconds":$ms}}}}"""

    @BeforeTest
    fun setUp() {
        // Port 0 takes a free port; the second argument is the connection backlog.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4)
        server.createContext("/query") { ex ->
            val op = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString())
                .jsonObject["operationName"]!!.jsonPrimitive.content
            asked += op
            val body = when {
                // Any cookie other than sp_dc=good gets 401 with no body.
                ex.requestHeaders.getFirst("Cookie") != "sp_dc=good" -> null
                op == "libraryV3" -> """{"data":{"me":{"libraryV3":{"totalCount":1,"items":[{"item":{
                    "__typename":"PlaylistResponseWrapper","_uri":"spotify:playlist:road",
                    "data":{"__typename":"Playlist","name":"Road trip","ownerV2":{"data":{"name":"Ann"}}}}}]}}}}"""
                op == "searchTracks" -> """{"data":{"hits":[${track("spotify:track:other", "Blue", "Someone Else", 200_000)},
                    ${track("spotify:track:live", "Blue", "Joni", 260_000)},
                    ${track("spotify:track:album", "Blue", "Joni", 201_000)}]}}"""
                else -> "{}"
            }
            val bytes = (body ?: "").toByteArray()
            // -1 tells HttpServer there is no body, since 0 would mean a chunked one.
            ex.sendResponseHeaders(if (body == null) 401 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("klang.spotify.host", "http://127.0.0.1:${server.address.port}")
    }

    @AfterTest
    fun tearDown() {
        server.stop(0)
        System.clearProperty("klang.spotify.host")
        SpotifyWebPlayer.signedOut()
    }

    @Test
    fun listsPlaylistsWithLikedSongsFirst() = runBlocking {
        val lists = SpotifyLibrary.playlists("sp_dc=good")
        // The liked-songs entry comes before the library's items, and a playlist's id is the last
        // part of its uri.
        assertEquals(listOf(SpotifyLibrary.LIKED_ID, "road"), lists.map { it.id })
        assertEquals("Ann", lists[1].owner)
    }

    @Test
    fun aSessionSpotifyRefusesIsSignedOut() {
        // The 401 surfaces as SignedOut.
        assertFailsWith<SpotifyWebPlayer.SignedOut> { runBlocking { SpotifyLibrary.playlists("sp_dc=stale") } }
    }

    @Test
    fun likesFindOnlyTheSameRecordingAndAskOnce() = runBlocking {
        val found = SpotifyWebPlayer.findTrack("Blue", "Joni", null, 200_000, "sp_dc=good")
        // The other artist at the exact length and the 260 s hit are passed over for the 201 s hit
        // by the same artist.
        assertEquals("spotify:track:album", found?.uri)
        SpotifyWebPlayer.findTrack("Blue", "Joni", null, 200_000, "sp_dc=good")
        // The repeated lookup is answered without a second searchTracks request.
        assertEquals(1, asked.count { it == "searchTracks" })
        // At 100 s no hit is close in length, so nothing is returned.
        assertEquals(null, SpotifyWebPlayer.findTrack("Blue", "Joni", null, 100_000, "sp_dc=good"))
    }
}
