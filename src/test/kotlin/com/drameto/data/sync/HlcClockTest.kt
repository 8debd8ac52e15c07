package com.drameto.data.sync

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HlcClockTest {
    @Test
    fun `ticks stay ordered when the wall clock stalls or goes back, and after a remote is observed`() {
        var wall = 1_000L
        val clock = HlcClock("pc") { wall }
        val a = clock.tick()
        val b = clock.tick()
        wall = 900
        val c = clock.tick()
        assertTrue(a < b && b < c)
        assertEquals(Hlc(1_000, 2, "pc"), c)

        clock.observe(Hlc(5_000, 7, "phone"))
        val d = clock.tick()
        assertTrue(d > Hlc(5_000, 7, "phone"))
        assertEquals(Hlc(5_000, 8, "pc"), d)
        // An older remote doesn't pull the clock back.
        clock.observe(Hlc(2_000, 0, "tv"))
        wall = 6_000
        assertEquals(Hlc(6_000, 0, "pc"), clock.tick())
    }

    @Test
    fun `order is wall time, then counter, then device`() {
        assertTrue(Hlc(5, 9, "a") < Hlc(6, 0, "a"))
        assertTrue(Hlc(5, 1, "z") < Hlc(5, 2, "a"))
        assertTrue(Hlc(5, 1, "a") < Hlc(5, 1, "b"))
    }
}
