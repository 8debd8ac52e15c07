package com.drameto.desktop.ui

import com.drameto.data.radio.Radio
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Radio page's live stations through RadioModel, against a small station directory on loopback. */
class RadioModelTest {
    private lateinit var directory: HttpServer
    private val asked = mutableListOf<String>()

    private fun station(id: String, name: String) =
        """{"stationuuid":"$id","name":"$name","url_resolved":"http://127.0.0.1/$id.mp3","tags":"jazz"}"""

    @BeforeTest
    fun start() {
        directory = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/json/stations/") { ex ->
                val path = ex.requestURI.path
                synchronized(asked) { asked += path + (ex.requestURI.query?.let { "?$it" } ?: "") }
                val body = when {
                    path.startsWith("/json/stations/topclick/") -> "[${station("p1", "Popular One")},${station("p2", "Popular Two")}]"
                    path == "/json/stations/bytagexact/jazz" -> "[${station("j1", "Jazz FM")}]"
                    path == "/json/stations/search" -> "[]"
                    else -> null
                }
                val bytes = (body ?: "not here").toByteArray()
                ex.sendResponseHeaders(if (body != null) 200 else 500, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        Radio.server = "127.0.0.1:${directory.address.port}"
    }

    @AfterTest
    fun stop() { directory.stop(0) }

    @Test
    fun `the radio page lists popular stations, narrows them by tag and finds by name`() = runBlocking {
        val model = RadioModel()
        model.load()
        model.settle()
        assertEquals(listOf("Popular One", "Popular Two"), model.state.value.stations.map { it.name })

        model.tag("jazz")
        model.settle()
        assertEquals("jazz", model.state.value.tag)
        assertEquals(listOf("Jazz FM"), model.state.value.stations.map { it.name })

        model.search("nothing like this")
        model.settle()
        val found = model.state.value
        assertEquals(null, found.tag)
        assertTrue(found.stations.isEmpty())
        assertFalse(found.loading || found.error)
        assertTrue(asked.any { it.startsWith("/json/stations/search?name=nothing") })
    }

    @Test
    fun `an unknown tag falls back to the popular stations`() = runBlocking {
        val model = RadioModel()
        model.tag("polka")
        model.settle()
        assertEquals(listOf("Popular One", "Popular Two"), model.state.value.stations.map { it.name })
    }
}
