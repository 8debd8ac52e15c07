/*
 * Checks how VideoQuality names a frame size by rung and picks the rung to play.
 */
package com.drameto.data.podcasts

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class VideoQualityTest {
    @Test
    fun `video sizes are named by rung and the rung to play is picked`() {
        assertEquals(720, VideoQuality.rung(1280, 720))
        // 1920 by 800 is named 1080 by its long side, and a portrait 720 by 1280 ranks as its
        // landscape turn.
        assertEquals(1080, VideoQuality.rung(1920, 800))
        assertEquals(720, VideoQuality.rung(720, 1280))
        assertEquals(480, VideoQuality.rung(854, 480))

        val offered = setOf(360, 720, 1080, 2160)
        // 0 gets 1080, not the offered 2160; 144 is below every offer, so the lowest, 360, is
        // taken.
        assertEquals(1080, VideoQuality.pick(offered, 0))
        assertEquals(720, VideoQuality.pick(offered, 720))
        assertEquals(360, VideoQuality.pick(offered, 144))
        assertNull(VideoQuality.pick(emptySet(), 0))
        assertEquals(listOf(2160, 1080, 720, 360), VideoQuality.choices(offered))
    }
}
