package com.drameto.data.lyrics

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LrcParserTest {

    @Test
    fun `LRC becomes timed lines, and the line playing is found at any moment`() {
        val lrc = """
            [ar:Someone]
            [offset:+200]
            [00:10.20][01:00.2]Hold on
            [00:20.5]Let go
            [00:30.00]
            [00:40.123]Hold on again
        """.trimIndent()
        val lines = LrcParser.parse(lrc, durationMs = 90_000)

        // Two stamps make two lines, the offset shows every line 200 ms earlier, the blank stamp
        // only ends the line before it.
        assertEquals(listOf(10_000L, 20_300L, 39_923L, 60_000L), lines.map { it.startMs })
        assertEquals(listOf("Hold on", "Let go", "Hold on again", "Hold on"), lines.map { it.text })
        assertEquals(29_800L, lines[1].endMs)
        assertEquals(90_000L, lines.last().endMs)
        // Untimed words are spread over the line and give its text back.
        assertEquals("Hold on", lines[0].words.joinToString("") { it.text })
        assertFalse(lines[0].wordSynced)

        assertEquals(-1, lines.activeIndex(9_999))
        assertEquals(0, lines.activeIndex(10_000))
        assertEquals(1, lines.activeIndex(35_000))
        assertEquals(3, lines.activeIndex(120_000))
    }

    @Test
    fun `enhanced LRC word stamps give word timing`() {
        val line = LrcParser.parse("[00:01.00]<00:01.00>Hel<00:01.40>lo <00:02.00>you", 0).single()
        assertTrue(line.wordSynced)
        assertEquals(listOf("Hel", "lo ", "you"), line.words.map { it.text })
        assertEquals(listOf(1_000L to 1_400L, 1_400L to 2_000L), line.words.take(2).map { it.startMs to it.endMs })
        assertEquals("Hello you", line.text)
        // No song length: the last line keeps a few seconds.
        assertEquals(5_000L, line.endMs)
    }

    @Test
    fun `text without stamps gives no lines`() {
        assertTrue(LrcParser.parse("just words\nno times", 100_000).isEmpty())
    }
}
