/*
 * Checks the TTML lyrics reader: Ttml.parse turns a document into timed lines with words, a voice
 * and backing vocals, and Ttml.time reads clock values into milliseconds.
 */
package com.drameto.data.lyrics

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TtmlTest {

    /**
     * Three lines cover each voice kind: v1 and v2 are person agents, v3 is a group, and the first
     * line holds a span marked x-bg.
     */
    private val wordTimed = """
        <tt xmlns="http://www.w3.org/ns/ttml" xmlns:ttm="http://www.w3.org/ns/ttml#metadata">
        <head><metadata><ttm:agent type="person" xml:id="v1"/><ttm:agent type="person" xml:id="v2"/><ttm:agent type="group" xml:id="v3"/></metadata></head>
        <body dur="3:05.500"><div>
        <p begin="12.5" end="14.000" ttm:agent="v1"><span begin="12.5" end="12.9">Sun</span><span begin="12.9" end="13.2">shine</span> <span begin="13.2" end="14">day</span><span ttm:role="x-bg"><span begin="13.5" end="14">(oh yeah)</span></span></p>
        <p begin="00:00:15.000" end="00:00:17.000" ttm:agent="v2">Whole line here</p>
        <p begin="1:18.25" end="1:20" ttm:agent="v3"><span begin="1:18.25" end="1:19">All</span> <span begin="1:19" end="1:20">together</span></p>
        </div></body></tt>
    """.trimIndent()

    @Test
    fun `word-synced TTML joins syllables into words and keeps voices and backing vocals`() {
        val lines = Ttml.parse(wordTimed)
        assertEquals(3, lines.size)

        val first = lines[0]
        assertTrue(first.wordSynced)
        assertEquals("Sunshine day", first.text)
        // Sun and shine touch with no space between, so they join into one word timed from 12.5 s
        // to 13.2 s; the space before day stays on it.
        assertEquals(listOf("Sunshine ", "day"), first.words.map { it.text })
        assertEquals(12_500L to 13_200L, first.words[0].startMs to first.words[0].endMs)
        // The backing text is kept apart from text, without its parentheses.
        assertEquals("oh yeah", first.background)
        assertEquals(VOICE_LEAD, first.voice)

        // A line without spans is timed as a whole, its words spread over it.
        val second = lines[1]
        assertEquals(15_000L to 17_000L, second.startMs to second.endMs)
        assertEquals(false, second.wordSynced)
        assertEquals(VOICE_SECOND, second.voice)

        assertEquals(78_250L, lines[2].startMs)
        assertEquals(VOICE_TOGETHER, lines[2].voice)
    }

    @Test
    fun `clock values and broken documents`() {
        // 3:05.500 is 3 × 60 000 + 5 500 = 185 500 ms; with three fields the first is hours, so
        // 01:02:03.4 gives 3 600 000 + 120 000 + 3 400.
        assertEquals(185_500L, Ttml.time("3:05.500"))
        assertEquals(3_723_400L, Ttml.time("01:02:03.4"))
        assertEquals(12_500L, Ttml.time("12.5s"))
        assertEquals(750L, Ttml.time("750ms"))
        assertEquals(12_000L, Ttml.time("12"))
        assertNull(Ttml.time("soon"))
        // A fraction on a field other than the last, as in 1.5:00, gives null.
        assertNull(Ttml.time("1.5:00"))
        assertTrue(Ttml.parse("<html>not found</html>").isEmpty())
        // A document cut off after body gives no lines rather than an error.
        assertTrue(Ttml.parse("<tt><body>").isEmpty())
    }
}
