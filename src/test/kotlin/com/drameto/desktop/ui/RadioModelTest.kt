/*
 * Runs RadioModel, RadioPage and playStation against a RadioDirectory that starts on a free port
 * before each test and closes after it, with Radio.server pointed at it. Model tests call an
 * action, then settle, then read state. RadioModel.Sources lambdas replace single fetches so a
 * test can make them fail or record their arguments. The retry test composes RadioPage in an
 * ImageComposeScene and clicks through its semantics tree. The playback test follows a station
 * through to Player and to the audio that Tones captures.
 */
@file:OptIn(InternalComposeUiApi::class)

package com.drameto.desktop.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.IOException

import com.drameto.data.radio.Radio
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayQueue
import java.io.File
import com.drameto.desktop.Tones
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.radio.RadioDirectory

/** The Radio page's live stations through RadioModel and Radio, against the directory stand-in on loopback. */
class RadioModelTest {
    private lateinit var directory: RadioDirectory

    @BeforeTest
    fun start() {
        directory = RadioDirectory.start(0)
        // Radio reads its server from this shared field, so each test's directory replaces the
        // previous one.
        Radio.server = directory.host
    }

    @AfterTest
    fun stop() = directory.close()

    /**
     * Station names in the model's current order.
     */
    private fun RadioModel.names() = state.value.stations.map { it.name }

    @Test
    fun `the radio page lists popular stations, narrows them by tag and finds by name`() = runBlocking {
        val model = RadioModel()
        model.load()
        model.settle()
        // load lists the directory's stations by click count, highest first.
        assertEquals(directory.stations.sortedByDescending { it.clicks }.map { it.name }, model.names())

        model.tag("jazz")
        model.settle()
        assertEquals("jazz", model.state.value.tag)
        assertEquals(listOf("Loopback Jazz FM"), model.names())

        // The spaces around rock are trimmed, as the name=rock request checked below shows.
        model.search(" rock ")
        model.settle()
        // A name search clears the tag chosen before it.
        assertEquals(null, model.state.value.tag)
        assertEquals(listOf("Stand-in Rock Radio"), model.names())
        assertTrue(directory.requests.any { it.startsWith("/json/stations/search?name=rock&") })

        model.search("nothing like this")
        model.settle()
        val found = model.state.value
        assertTrue(found.stations.isEmpty())
        // No match gives an empty list, with neither loading nor error set.
        assertFalse(found.loading || found.error)
    }

    @Test
    fun `a tag without stations shows none, and only a failed tag fetch falls back to the popular stations`() = runBlocking {
        val model = RadioModel()
        model.tag("polka")
        model.settle()
        assertTrue(model.names().isEmpty())
        // A tag that exists but has no stations gives an empty list, not an error.
        assertFalse(model.state.value.error)

        // byTag returns null, so the tag fetch fails. The model keeps the tag but shows every
        // popular station from the directory.
        val failing = RadioModel(RadioModel.Sources(byTag = { null }))
        failing.tag("polka")
        failing.settle()
        assertEquals("polka", failing.state.value.tag)
        assertEquals(directory.stations.size, failing.names().size)
    }

    @Test
    fun `Try again after a failed search repeats that search`() = runBlocking {
        val searched = mutableListOf<String>()
        // Records each query and then throws, so every search fails and searched counts how many
        // times it ran.
        val model = RadioModel(RadioModel.Sources(search = { searched += it; throw IOException("directory unreachable") }))
        // LocalNav is given a fresh Nav so RadioPage can compose on its own, outside the app.
        val scene = ImageComposeScene(1200, 900) { CompositionLocalProvider(LocalNav provides Nav()) { RadioPage(model) } }
        // Flattens a semantics node and all of its descendants, depth-first.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        try {
            scene.render()
            // Lets the model finish whatever the first composition started before the search
            // begins.
            model.settle()
            model.search("rock")
            model.settle()
            assertTrue(model.state.value.error)
            scene.render()
            val retry = scene.semanticsOwners.flatMap { all(it.rootSemanticsNode) }
                .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Try again" } == true }
            // Calls the button's click action straight from its semantics, without sending pointer
            // input.
            retry.config[SemanticsActions.OnClick].action!!()
            model.settle()
            assertEquals("rock", model.state.value.query)
            // The same query ran twice: once originally and once on retry.
            assertEquals(listOf("rock", "rock"), searched)
        } finally {
            scene.close()
        }
    }

    @Test
    fun `playing a station counts the click with the directory and plays its stream`() {
        // The !! fails the test at once if Radio.popular returns null.
        val station = runBlocking { Radio.popular(60) }!!.first { it.name == "Loopback Jazz FM" }
        // Tones.out is read only so that it gets initialised before playback.
        Tones.out
        StorageKey.forgetForTests()
        // StorageKey is re-initialised under Tones.dir with VaultCipher.None after any earlier key
        // is forgotten.
        StorageKey.init(File(Tones.dir, "app"), VaultCipher.None)
        Player.pauseAll()
        PlayQueue.reset()
        try {
            // What a tap on the station's card does.
            playStation(station)
            // The click is counted by a request to /json/url/<uuid>. It can arrive after
            // playStation returns, so the test waits up to 5 000 ms for it.
            assertTrue(Tones.waitFor(5_000) { directory.requests.any { it == "/json/url/${station.uuid}" } }, "click counted")
            assertEquals(station.uuid, Radio.recent.value.first().uuid)
            assertTrue(Tones.waitFor { Player.playing.value }, "the station plays")
            assertEquals("Radio", Player.quality.value?.source)
            // Checks real output, not just state: the last 20 000 frames must peak above 4 000.
            assertTrue(Tones.waitFor(3_000) { Tones.lastPeak(frames = 20_000) > 4_000 }, "the station's tone came out")
        } finally {
            Player.pauseAll()
        }
    }
}
