/*
 * Follows two shows, reads podcastExtras, and checks its latest episodes and its books. The
 * ArchiveServer runs on a free port, and its base reaches the code through the klang.archive.host
 * system property. The try/finally unfollows both shows and closes the server even when an
 * assertion fails, because followed state is shared with other tests.
 */
package com.drameto.desktop.ui

import com.drameto.data.innertube.StandIn
import com.drameto.data.podcasts.PodcastShow
import com.drameto.data.podcasts.Podcasts
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.archive.ArchiveServer

/** The Podcasts page's own shelves, loaded from the catalogue and archive stand-ins. */
class PodcastShelvesTest {
    @Test
    fun `the page lists new episodes of the shows followed, newest first, and books to start`() = runBlocking {
        StandIn.start()
        // Port 0 lets the operating system pick a free port. The server's base address is read
        // back from archive.base.
        val archive = ArchiveServer.start(port = 0)
        System.setProperty("klang.archive.host", archive.base)
        val maps = PodcastShow("MPSPPLstubOldMaps", "Old Maps Hour", "Tobias Fenn")
        val signal = PodcastShow("MPSPPLstubSignalNoise", "Signal and Noise", "Dee Okafor")
        try {
            Podcasts.setFollowed(maps, true)
            Podcasts.setFollowed(signal, true)
            val extras = podcastExtras()
            // Only episodes of the two followed shows appear, ordered newest first across both
            // shows rather than grouped by show.
            assertEquals(listOf("stubEpis008", "stubEpis006", "stubEpis009", "stubEpis007"), extras.latest.map { it.videoId })
            assertTrue(extras.books.isNotEmpty(), "popular audiobooks")
        } finally {
            Podcasts.setFollowed(maps, false)
            Podcasts.setFollowed(signal, false)
            archive.close()
        }
    }
}
