/*
 * Checks that a station read from the radio directory's JSON is cleaned up, found again by id, and
 * kept as a favourite across a reload of Radio from the same folder.
 */
package com.drameto.data.radio

import android.content.Context
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RadioTest {
    private lateinit var root: File

    @BeforeTest
    fun setUp() {
        root = Files.createTempDirectory("klang-radio").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        Radio.init(Context(root))
    }

    @AfterTest
    fun tearDown() {
        Radio.favourites.value.forEach { Radio.setFavourite(it, false) }
        StorageKey.forgetForTests()
        root.deleteRecursively()
    }

    /**
     * The first entry needs trimming and tag splitting; the second has no stream address and is
     * dropped by parse.
     */
    private val answer = """[
        {"stationuuid":"a1","name":" Jazz FM ","url":"http://x/jazz","url_resolved":"http://x/jazz.mp3",
         "favicon":"","country":"Norway","tags":"jazz, smooth ,","codec":"MP3","bitrate":128,"hls":0},
        {"stationuuid":"b2","name":"Silent","url":"","url_resolved":""}
    ]"""

    @Test
    fun `a station from the directory plays as a song and stays in Your stations after a restart`() {
        val station = Radio.parse(answer).single()
        assertEquals("Jazz FM", station.name)
        // url_resolved is taken over url, tags split on commas with blanks dropped, and details
        // joins codec and bitrate.
        assertEquals("http://x/jazz.mp3", station.url)
        assertEquals(listOf("jazz", "smooth"), station.tags)
        assertEquals("MP3 · 128 kbps", station.details)
        assertTrue(Radio.isRadio(station.id))
        // parse alone makes the station known to isRadio and station, before any favourite is set.
        assertEquals(station, Radio.station(station.id))

        Radio.setFavourite(station, true)
        Radio.init(Context(root))
        assertEquals(listOf(station), Radio.favourites.value)
        // isFavourite is asked with the bare stationuuid, while isRadio and station take
        // station.id.
        assertTrue(Radio.isFavourite("a1"))

        Radio.setFavourite(station, false)
        assertFalse(Radio.isFavourite("a1"))
    }
}
