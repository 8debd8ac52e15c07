package com.drameto.desktop.play

import com.drameto.desktop.Engine
import com.drameto.playback.mix.MixPlan
import kotlin.math.pow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class MixerTest {
    /** An engine whose position the test sets and whose volume it reads. */
    private class Deck(var at: Long = 0) : Engine {
        var level = 1.0
        var disposed = false
        override fun play() {}
        override fun pause() {}
        override fun seek(ms: Long) { at = ms }
        override fun positionMs() = at
        override fun durationMs() = 200_000L
        override fun setVolume(v: Double) { level = v }
        override fun dispose() { disposed = true }
    }

    @Test
    fun `an Automix blend follows its plan's fade shapes and level trim`() {
        val out = Deck(100_000)
        val into = Deck()
        val mixer = Mixer { 1.0 }
        // The incoming song is 6 dB louder; the outgoing body holds, the incoming bed eases in.
        val plan = MixPlan(100_000, 110_000, 0, 10_000, outFades = true, inEases = true, levelDb = 6f)
        mixer.start(out, into, plan)
        // At the start the incoming side is silent and the outgoing one is at full level.
        assertEquals(0.0, into.level, 1e-6)
        assertEquals(1.0, out.level, 1e-6)
        // A third of the way in: the outgoing body still at full level (fades out only after 0.35);
        // the eased incoming side is well past the plain equal-power curve (0.5), trimmed for the
        // 6 dB it has over the outgoing one.
        out.at = 103_000
        mixer.tick()
        assertEquals(1.0, out.level, 1e-6)
        val eased = 0.5f.let { t -> t * t * (3 - 2 * t) }
        val expected = kotlin.math.sin(eased * Math.PI / 2) * 10.0.pow(-6.0 * 0.7 / 20)
        assertEquals(expected, into.level, 1e-4)
        // At the end the outgoing song goes and the incoming one plays at full level.
        out.at = 110_000
        mixer.tick()
        assertEquals(1.0, into.level, 1e-6)
        assertEquals(true, out.disposed)
        assertFalse(mixer.active)
    }
}
