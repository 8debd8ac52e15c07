/*
 * Checks YouTubeImport.sync against the local catalogue server. With no session in AccountStore it
 * returns null. Once a session is restored, the returned job copies the account's playlists and
 * Liked Music into LibraryStore, keyed by youtubeId. tearDown clears the session because
 * AccountStore is shared across tests.
 */
package com.drameto.data.library

import android.content.Context
import com.drameto.data.account.AccountStore
import com.drameto.data.innertube.StandIn
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** Bringing the signed-in account's YouTube Music library into Library, against the catalogue stand-in. */
class YouTubeImportTest {
    @AfterTest
    fun tearDown() = AccountStore.syncRestore(null)

    @Test
    fun `the account's playlists and Liked Music land in Library, and nothing is brought while signed out`() = runBlocking {
        StandIn.start()
        LibraryCache.init(Context(Files.createTempDirectory("klang-yt").toFile()))
        AccountStore.syncRestore(null)
        // Signed out, sync gives no job to wait on.
        assertNull(YouTubeImport.sync(force = true))

        // The session as it comes from the phone through the "youtube" slot.
        AccountStore.syncRestore(Json.parseToJsonElement(
            """{"active":"a","accounts":[{"id":"a","cookie":"SAPISID=standin","name":"Listener","email":"listener@example.com"}]}""",
        ))
        // join waits for the import to finish before the store is read.
        YouTubeImport.sync(force = true)!!.join()
        assertNull(YouTubeImport.status.value.error)
        val copies = LibraryStore.playlists.value.filter { it.youtubeId != null }.associateBy { it.youtubeId }
        assertEquals(setOf(YouTubeImport.LIKED_ID, "PLstubEveningDrive", "PLstubFocusTones", "PLstubSunnyPop"), copies.keys)
        assertEquals("Evening Drive", copies["PLstubEveningDrive"]!!.name)
        assertEquals(10, copies["PLstubEveningDrive"]!!.songs.size)
        // The Liked Music copy must hold exactly these three songs in this order.
        assertEquals(listOf("stubSong001", "stubSong009", "stubSong006"), copies[YouTubeImport.LIKED_ID]!!.songs.map { it.videoId })
    }
}
