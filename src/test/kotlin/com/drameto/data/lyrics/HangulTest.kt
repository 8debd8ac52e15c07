package com.drameto.data.lyrics

import kotlin.test.Test
import kotlin.test.assertEquals

class HangulTest {
    @Test
    fun `Hangul is romanized with the sound changes between syllables`() {
        assertEquals("annyeonghaseyo", Hangul.romanize("안녕하세요"))
        // A final carried to a silent ㅇ, ㄹㄹ read as ll, a stop before ㄴ nasalized.
        assertEquals("hangugeo", Hangul.romanize("한국어"))
        assertEquals("molla", Hangul.romanize("몰라"))
        assertEquals("hangmul", Hangul.romanize("학물"))
        assertEquals("saranghae 2", Hangul.romanize("사랑해 2"))
    }
}
