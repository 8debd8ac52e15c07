/*
 * Checks linking a ListenBrainz account by token and the Home shelf built from its
 * recommendations, using a local ListenBrainz server and the catalogue server. Each test gets a
 * fresh storage root with no cipher and a fresh ListenBrainz.init. tearDown signs out and deletes
 * the root, so no link carries over.
 */
package com.drameto.data.listenbrainz

import android.content.Context
import com.drameto.data.innertube.StandIn
import com.drameto.data.MusicRepository.HomeSource
import com.drameto.data.MusicRepository.extraShelves
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.catalogue.Catalogue
import stubs.listenbrainz.ListenBrainzServer

/** The ListenBrainz link and its Home shelf, against the ListenBrainz and catalogue stand-ins. */
class ListenBrainzTest {
    private lateinit var root: File

    companion object {
        /**
         * One server per run, started lazily on a free port; it accepts only ana's token.
         */
        val server by lazy { ListenBrainzServer.start(port = 0, user = "ana", token = "tok-ana") }
    }

    @BeforeTest
    fun setUp() {
        StandIn.start()
        // Points the client at the local server before init reads its settings.
        System.setProperty("klang.listenbrainz.api", server.base)
        root = Files.createTempDirectory("klang-listenbrainz").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        ListenBrainz.init(Context(root))
    }

    @AfterTest
    fun tearDown() {
        ListenBrainz.signOut()
        root.deleteRecursively()
    }

    @Test
    fun `a token links the account, its recommendations fill the Home shelf, and disconnecting empties it`() = runBlocking {
        // Home asked before the link: no shelf, and no half-hour wait for one after it.
        assertTrue(extraShelves(HomeSource.LISTENBRAINZ).isEmpty())
        assertEquals("ana", ListenBrainz.signIn("tok-ana").getOrThrow().user)
        // Running init again over the same root must read the stored link back.
        ListenBrainz.init(Context(root))
        assertEquals("ana", ListenBrainz.account.value?.user)

        val shelf = extraShelves(HomeSource.LISTENBRAINZ).single()
        assertEquals("Recommended by ListenBrainz", shelf.title)
        val songs = Catalogue.tracks.filter { !it.video }.associate { it.id to it.title }
        assertTrue(shelf.items.size >= 4, "${shelf.items}")
        // Every recommended item must be a catalogue song, not a video, with the catalogue's title
        // for its id.
        assertTrue(shelf.items.all { songs[it.videoId] == it.title }, "${shelf.items}")

        ListenBrainz.signOut()
        assertTrue(extraShelves(HomeSource.LISTENBRAINZ).isEmpty())
    }

    @Test
    fun `a wrong token is refused and nothing is linked`() = runBlocking {
        // A token the server doesn't know fails with this message, and no account is stored.
        assertEquals("That token didn't work.", ListenBrainz.signIn("tok-bob").exceptionOrNull()?.message)
        assertNull(ListenBrainz.account.value)
    }
}
