package com.drameto.data.lossless

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Reading a FLAC file's own header before a lossless copy is offered. */
class LosslessSourceTest {

    /** The first 42 bytes of a FLAC file: marker, STREAMINFO block header and STREAMINFO. */
    private fun header(rate: Int, bits: Int, samples: Long, magic: String = "fLaC", type: Int = 0): ByteArray {
        val b = ByteArray(42)
        magic.toByteArray(Charsets.US_ASCII).copyInto(b)
        b[4] = (0x80 or type).toByte()
        b[7] = 34
        val packed = (rate.toLong() shl 44) or (1L shl 41) or ((bits - 1).toLong() shl 36) or samples
        for (i in 0 until 8) b[18 + i] = (packed ushr (56 - 8 * i)).toByte()
        return b
    }

    @Test
    fun readsQualityAndLengthFromStreamInfo() {
        // 24-bit 96 kHz, four minutes.
        val info = LosslessSource.flacInfo(header(96_000, 24, 96_000L * 240))
        assertEquals(LosslessSource.FlacInfo(24, 96_000, 240_000), info)
        // A sample count past the Int range still reads (36 bits).
        assertEquals(44_100, LosslessSource.flacInfo(header(44_100, 16, 0xF_0000_0000L))?.sampleRate)
    }

    @Test
    fun rejectsWhatIsNotAReadableFlacHeader() {
        assertNull(LosslessSource.flacInfo(header(44_100, 16, 1000, magic = "OggS")))
        assertNull(LosslessSource.flacInfo(header(44_100, 16, 1000, type = 4)))
        assertNull(LosslessSource.flacInfo(header(44_100, 16, 1000).copyOf(41)))
        assertNull(LosslessSource.flacInfo(header(0, 16, 1000)))
        assertNull(LosslessSource.flacInfo(header(44_100, 16, 0)))
    }

    @Test
    fun lengthsMustBeKnownAndWithinThreeSeconds() {
        assertTrue(LosslessSource.durationMatches(200_000, 203_000))
        assertFalse(LosslessSource.durationMatches(200_000, 203_001))
        assertFalse(LosslessSource.durationMatches(0, 0))
    }
}
