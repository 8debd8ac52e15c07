/*
 * Checks how lyrics are found and shaped: picking one LRCLIB search result by title, artist and
 * length, turning it into synced or plain lyrics, and reading caption events into lines. The two
 * flow tests point the repository at a local LrclibServer through the klang.lrclib.host system
 * property, pin the song's source to LRCLIB in AppSettings, then take the first value
 * lyricsUpdates emits. Both global values are set before try and undone in finally, so a failed
 * assertion still leaves later tests with neither the local host nor the pinned source.
 */
package com.drameto.data.lyrics

import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.LyricsSource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import stubs.lyrics.LrclibServer

class LyricsRepositoryTest {

    /**
     * Five results where each but the last loses in one way: the first is 40 s off a 200 s query,
     * the second has no synced text, the third has another title and the fourth another artist at
     * the exact length.
     */
    private val results = Json.parseToJsonElement(
        """
        [
          {"trackName":"Song","artistName":"Artist","duration":240,"plainLyrics":"far off","syncedLyrics":"[00:01.00]a"},
          {"trackName":"Song","artistName":"Artist","duration":201,"plainLyrics":"words","syncedLyrics":null},
          {"trackName":"Another Tune","artistName":"Artist","duration":203,"plainLyrics":"x","syncedLyrics":"[00:01.00]other song"},
          {"trackName":"Song","artistName":"Someone Else","duration":200,"plainLyrics":"y","syncedLyrics":"[00:01.00]other"},
          {"trackName":"Song","artistName":"Artist","duration":205,"plainLyrics":"z","syncedLyrics":"[00:02.00]right one"}
        ]
        """,
    )

    @Test
    fun `an LRCLIB result is picked by title, artist and length, synced first`() {
        // Asked for 200 s, the fifth result (205 s, synced) beats the second (201 s, closer but
        // plain), so synced text outranks a nearer length.
        val picked = LyricsRepository.pick(results, 200.0, "Song", "Artist")
        assertEquals("[00:02.00]right one", picked?.get("syncedLyrics")?.jsonPrimitive?.content)
        // Without the artist the closer "Someone Else" wins; the artist filter drops it.
        assertEquals("Someone Else", LyricsRepository.pick(results, 200.0, "Song")?.get("artistName")?.jsonPrimitive?.content)
        // sameArtist keeps the four results credited to Artist, the third included, since it
        // filters on the artist alone.
        assertEquals(4, (LyricsRepository.sameArtist(results, "Artist") as JsonArray).size)
        // At 400 s the nearest result is still 160 s off, so pick returns null rather than a far
        // match.
        assertNull(LyricsRepository.pick(results, 400.0, "Song", "Artist"))

        val lyrics = LyricsRepository.toLyrics(picked!!, 200_000)
        assertIs<Lyrics.Synced>(lyrics)
        // recordingMs comes from the result's own 205 s, not from the 200_000 ms passed in, and
        // the [00:02.00] tag is cut from the line's text.
        assertEquals(205_000L, lyrics.recordingMs)
        assertEquals("right one", lyrics.lines.single().text)
        // The second result has syncedLyrics null, so the same call falls back to its plainLyrics.
        assertIs<Lyrics.Plain>(LyricsRepository.toLyrics((results as JsonArray)[1] as JsonObject, 200_000))
    }

    @Test
    fun `caption lines with brackets inside keep their words, a bare cue goes`() {
        val json3 = """{"events":[
            {"tStartMs":1000,"dDurationMs":2000,"segs":[{"utf8":"[Chorus] Hold on"}]},
            {"tStartMs":3000,"dDurationMs":2000,"segs":[{"utf8":"(Oh) I need you (oh)"}]},
            {"tStartMs":5000,"dDurationMs":1000,"segs":[{"utf8":"[Music]"}]}]}"""
        // Bracketed words inside a line stay as written; only the event whose whole text is a
        // bracketed cue is dropped, so three events give two lines.
        assertEquals(listOf("[Chorus] Hold on", "(Oh) I need you (oh)"), YouTubeCaptions.parse(json3).map { it.text })
    }

    @Test
    fun `a playing catalogue song gets synced lyrics from the LRCLIB stand-in`() = runBlocking {
        LrclibServer.start(port = 0).use { server ->
            System.setProperty("klang.lrclib.host", server.base)
            // LRCLIB picked for this song, as the panel's source menu does, so no other host is asked.
            AppSettings.setLyricsSource("stubSong001", LyricsSource.LRCLIB)
            try {
                // The player reports the length of the ~4 s tone the catalogue stand-in serves.
                val lyrics = LyricsRepository.lyricsUpdates("stubSong001", "Glass Harbour", "Aria Vale", 4_020).first()
                assertIs<Lyrics.Synced>(lyrics)
                // recordingMs is the 4_000 ms of the server's result, not the 4_020 passed in.
                assertEquals(4_000L, lyrics.recordingMs)
                assertEquals(listOf(500L, 1_400L, 2_300L, 3_200L), lyrics.lines.map { it.startMs })
                assertEquals("Boats come home in glass", lyrics.lines.first().text)
            } finally {
                AppSettings.setLyricsSource("stubSong001", null)
                System.clearProperty("klang.lrclib.host")
            }
        }
    }

    @Test
    fun `synced lyrics whose lines all share one time come as plain text, which the panel notes as untimed`() = runBlocking {
        LrclibServer.start(port = 0).use { server ->
            System.setProperty("klang.lrclib.host", server.base)
            AppSettings.setLyricsSource("stubSong012", LyricsSource.LRCLIB)
            try {
                val lyrics = LyricsRepository.lyricsUpdates("stubSong012", "Lemonade Weather", "Kito Marlow", 4_020).first()
                assertIs<Lyrics.Plain>(lyrics)
                assertEquals("Lemonade weather", lyrics.text.lines().first())
                // rank returns 1 for lyrics that came back plain.
                assertEquals(1, LyricsRepository.rank(lyrics))
            } finally {
                AppSettings.setLyricsSource("stubSong012", null)
                System.clearProperty("klang.lrclib.host")
            }
        }
    }
}
