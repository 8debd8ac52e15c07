package com.drameto.data.lyrics

import kotlin.test.Test
import kotlin.test.assertEquals

class TrackNameCleanerTest {

    private fun clean(title: String, artist: String) = TrackNameCleaner.clean(title, artist).let { it.title to it.artist }

    @Test
    fun `video titles and channel names are cut down to the song for lyric lookups`() {
        assertEquals("Song" to "Artist", clean("Artist - Song (Official Music Video)", "Artist - Topic"))
        assertEquals("Song" to "Artist", clean("Song [Lyrics]", "ArtistVEVO"))
        assertEquals("Song" to "Artist", clean("Song (feat. Other)", "Artist feat. Other"))
        assertEquals("Song" to "Artist", clean("Song ft. Other", "Artist"))
        assertEquals("Song" to "Artist", clean("Artist feat. Other - Song", "Artist"))
        assertEquals("Song" to "Artist", clean("Song (2011 Remaster)", "Artist"))
        // Version words name another recording and stay; a dash not naming the artist stays too.
        assertEquals("Song (Live)" to "Artist", clean("Song (Live) [Official Video]", "Artist"))
        assertEquals("Other - Song" to "Artist", clean("Other - Song", "Artist"))
        // Nothing left after cleaning keeps the original, and nulls become empty.
        assertEquals("(Official Video)" to "", TrackNameCleaner.clean("(Official Video)", null).let { it.title to it.artist })
    }
}
