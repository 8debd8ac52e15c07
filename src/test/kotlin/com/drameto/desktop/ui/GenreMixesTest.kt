package com.drameto.desktop.ui

import androidx.compose.runtime.mutableStateOf
import com.drameto.data.history.PlayRecord
import com.drameto.data.innertube.StandIn
import com.drameto.data.library.HiddenList
import com.drameto.data.metadata.ArtistGenres
import com.drameto.data.reco.GenreDiscover
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.catalogue.Catalogue
import stubs.itunes.ItunesSearchServer

/** Home's genre mixes, daylist and Discover mixes: the genres of the artists played, learned from the iTunes Search stand-in. */
class GenreMixesTest {
    @Test
    fun `the artists played are filed by genre, a genre played widely enough becomes a mix and a Discover mix, and they name the daylist`() = runBlocking {
        ItunesSearchServer.start(port = 0).use { server ->
            System.setProperty("klang.itunes.host", server.base)
            try {
                // Every song of the first three artists played once: Aria Vale's and Kito Marlow's are pop,
                // Northbound Echo's three electronic, too few for a mix of their own; all played just now.
                val now = System.currentTimeMillis()
                val first = Catalogue.artists.take(3).map { it.id }
                val records = Catalogue.tracks.filter { !it.video && it.artistId in first }.mapIndexed { i, t ->
                    PlayRecord(t.id, t.title, Catalogue.artists.first { it.id == t.artistId }.name, playedAt = now - i)
                }
                ArtistGenres.learn(records.map { it.artist })
                assertEquals("Electronic", ArtistGenres.genreOf("Northbound Echo"))
                val mixes = buildGenreMixes(mutableStateOf(records), mutableStateOf(ArtistGenres.genres.value), mutableStateOf(HiddenList.EMPTY))
                val pop = mixes.single()
                assertEquals("Pop Mix", pop.title)
                assertEquals("Aria Vale, Kito Marlow", pop.subtitle)
                assertEquals(records.filter { it.artist != "Northbound Echo" }.map { it.videoId }.toSet(), pop.songs.map { it.videoId }.toSet())
                // The daylist of this part of the day holds every song, named by its two genres.
                val daylist = buildDaylist(mutableStateOf(records), mutableStateOf(ArtistGenres.genres.value), mutableStateOf(HiddenList.EMPTY))!!
                assertTrue(daylist.title.startsWith("Pop and Electronic, "), daylist.title)
                assertEquals(records.map { it.videoId }.toSet(), daylist.songs.map { it.videoId }.toSet())
                // Discover Pop: the unplayed pop songs that the played ones' Mixes lead to, two per artist new to you.
                StandIn.start()
                refreshDiscover(records, { ArtistGenres.genres.value[ArtistGenres.key(it)] }, HiddenList.EMPTY)
                val discover = GenreDiscover.mixes.value.single()
                assertEquals("Discover Pop", discover.title)
                val fresh = Catalogue.tracks.filter { it.artistId !in first }
                assertEquals(fresh.map { it.id }.toSet(), discover.songs.map { it.videoId }.toSet())
            } finally {
                System.clearProperty("klang.itunes.host")
            }
        }
    }
}
