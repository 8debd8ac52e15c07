package com.drameto.desktop

import com.drameto.data.innertube.StandIn
import java.net.URI
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.bytedeco.javacv.FFmpegFrameGrabber

/** A song resolved to its streams, played through the loopback relay, decodes with FFmpeg. */
class StreamsTest {
    @BeforeTest
    fun standIn() { StandIn.start() }

    private fun decode(address: String): FFmpegFrameGrabber =
        URI(address).toURL().openStream().use { input -> FFmpegFrameGrabber(input.readBytes().inputStream()) }

    @Test
    fun `a song resolves to AAC and Opus audio that decodes`() {
        for (kind in Streams.Kind.entries) {
            decode(Relay.addressOf("stubSong009", kind)).use { g ->
                g.start()
                assertEquals(if (kind == Streams.Kind.AAC) "aac" else "opus", g.audioCodecName)
                var samples = 0
                while (g.grabSamples() != null) samples++
                assertTrue(samples > 10)
            }
        }
        assertTrue(Streams.known("stubSong009")!!.mimeType.startsWith("audio/mp4"))
    }

    @Test
    fun `a music video resolves to a picture that decodes`() = runBlocking {
        val url = Streams.resolveVideo("stubVideo01")!!
        decode(url).use { g ->
            g.start()
            assertEquals("h264", g.videoCodecName)
            assertTrue(g.grabImage() != null)
        }
        assertTrue(Streams.videoQualities.value["stubVideo01"]!!.isNotEmpty())
    }
}
