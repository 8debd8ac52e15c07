/*
 * Resolves an episode's video streams, caption lines and seek-rail frames from the catalogue. Each
 * test calls StandIn.start() itself.
 */
package com.drameto.desktop.ui

import com.drameto.data.innertube.StandIn
import com.drameto.data.model.Song
import com.drameto.desktop.Streams
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** An episode's video against the catalogue stand-in: its qualities, its captions and its seek frames. */
class EpisodeVideoTest {
    private val episode = Song("stubEpis001", "Barnacles Never Sleep", "Mara Quill")

    @Test
    fun `an episode's video offers two qualities and plays the one chosen`() = runBlocking {
        StandIn.start()
        // Resolving at 240 also fills Streams.videoQualities for this id, listed with the highest
        // quality first.
        val low = Streams.resolveVideo(episode.videoId, 240)!!
        assertEquals(listOf(480, 240), Streams.videoQualities.value[episode.videoId])
        assertTrue("itag=134" in low)
        // Asking for 480 yields a different stream URL from the one for 240.
        assertTrue("itag=135" in Streams.resolveVideo(episode.videoId, 480)!!)
    }

    @Test
    fun `the caption track is offered and read as timed lines`() = runBlocking {
        StandIn.start()
        // Takes the first caption track in English from the episode's choices.
        val english = episodeChoices(episode).first { it.language == "en" }
        assertEquals("Barnacles Never Sleep", episodeCaptionLines(english).first().text)
    }

    @Test
    fun `hovering the rail half way grabs the video's frame there`() = runBlocking {
        StandIn.start()
        val thumbs = FrameLooker(episode.videoId)
        // 0.5f is half way along the rail; the frame that comes back is 426 pixels wide.
        val frame = assertNotNull(videoSeekFrame(thumbs, 0.5f, 4_000))
        assertEquals(426, frame.width)
        // Closing the FrameLooker ends it once the frame is taken.
        thumbs.close()
    }
}
