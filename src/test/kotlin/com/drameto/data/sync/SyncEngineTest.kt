/*
 * Runs the sync path end to end against a local account server. Each Pc pairs an account and a
 * likes map with a Mirror. The mirror's capture turns store changes into records for a SyncEngine,
 * and its apply callback writes pulled changes back. An engine needs a signed-in account for its
 * device id, and a mirror must be attached before capture. Also covers an oversized playlist op
 * and a capture racing a remote apply.
 */
package com.drameto.data.sync

import com.drameto.data.accountsync.KlangPlaylistSink
import com.drameto.data.accountsync.PlaylistOpLog
import com.drameto.data.library.LocalPlaylist
import com.drameto.data.library.SmartPlaylist
import com.drameto.data.library.SongRef
import com.drameto.data.storage.StorageKey
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import stubs.account.KlangAccountServer

/** Two PCs on one account, each with a likes mirror, syncing through the account server stand-in. */
class SyncEngineTest {
    private lateinit var server: KlangAccountServer
    private lateinit var dir: File
    /**
     * Every sign-up and sign-in below is given copyOf(), so whatever a call does to its array
     * leaves this one intact for the next.
     */
    private val password = "violet-harbour-lamp".toCharArray()

    @BeforeTest
    fun setUp() {
        dir = Files.createTempDirectory("klang-sync").toFile()
        // Called again in tearDown, so each test runs init afresh on its own temp directory.
        StorageKey.forgetForTests()
        StorageKey.init(dir, VaultCipher.None)
        server = KlangAccountServer.start()
    }

    @AfterTest
    fun tearDown() {
        server.close()
        StorageKey.forgetForTests()
        dir.deleteRecursively()
    }

    private inner class Pc(val name: String) {
        val api = HttpKlangApi(server.base)
        val account = KlangAccount(api, AccountVault(File(dir, "$name.bin")), name)
        val likes = LinkedHashMap<String, JsonElement>()
        /**
         * Capture reads a copy of likes; the apply callback puts pulled upserts and removes pulled
         * deletions.
         */
        val mirror = Mirror("likes", MirrorBaseline(File(dir, "$name-likes.json")), { LinkedHashMap(likes) }) { ups, dels ->
            likes.putAll(ups)
            dels.forEach(likes::remove)
        }
        lateinit var engine: SyncEngine

        fun open() {
            // An unscheduled engine: only syncNow syncs.
            engine = SyncEngine(
                api, account, SyncState(File(dir, "$name-state.json")), listOf(mirror),
                HlcClock(account.deviceId()!!, System::currentTimeMillis), CoroutineScope(Job()).also { it.cancel() },
            )
            mirror.attach(engine)
        }
    }

    @Test
    fun `a like made on one PC reaches the other, and so does taking it back`() = runBlocking {
        val a = Pc("pc1")
        a.account.requestSignupCode("me@example.com")
        a.account.signUp("me@example.com", server.codeFor("me@example.com")!!, password.copyOf())
        val b = Pc("pc2")
        b.account.signIn("me@example.com", password.copyOf())
        a.open()
        b.open()

        a.likes["song:abc"] = JsonPrimitive(1)
        // capture reports one changed row, and syncNow one pushed record.
        assertEquals(1, a.mirror.capture())
        assertEquals(1, a.engine.syncNow().pushed)
        val pulled = b.engine.syncNow()
        assertNull(pulled.error)
        assertEquals(mapOf<String, JsonElement>("song:abc" to JsonPrimitive(1)), b.likes)

        b.likes.remove("song:abc")
        b.mirror.capture()
        b.engine.syncNow()
        a.engine.syncNow()
        // Removing on b, then syncing b before a, carries the deletion back to a.
        assertEquals(emptyMap(), a.likes)
    }

    @Test
    fun `a playlist add too big to stamp stays in the playlist and is not counted as sent`() = runBlocking {
        val a = Pc("pc1")
        a.account.requestSignupCode("me@example.com")
        a.account.signUp("me@example.com", server.codeFor("me@example.com")!!, password.copyOf())
        val sink = object : KlangPlaylistSink {
            override val klangPlaylists = emptyList<LocalPlaylist>()
            override val klangSmartPlaylists = emptyList<SmartPlaylist>()
            override fun applyKlangPlaylistsFromSync(lists: List<LocalPlaylist>, smart: List<SmartPlaylist>, managed: Set<String>) {}
        }
        val ops = PlaylistOpLog(File(dir, "pc1-playlist-ops.json"), sink)
        val engine = SyncEngine(
            a.api, a.account, SyncState(File(dir, "pc1-state.json")), listOf(ops),
            HlcClock(a.account.deviceId()!!, System::currentTimeMillis), CoroutineScope(Job()).also { it.cancel() },
        )
        ops.attach(engine)
        // 100 songs with long cover links: the one add op seals over the record size cap.
        val songs = (1..100).map { SongRef("song$it", "Song $it", "Artist", thumbnailUrl = "https://covers.example.com/${"c".repeat(700)}/$it.jpg") }
        // created yields two ops, the create and the add. refill stamps only the create because
        // the add seals over the cap, yet fold still lists every song from the local log.
        assertEquals(2, ops.created(LocalPlaylist("p1", "Road trip", songs)))
        assertEquals(1, ops.refill(), "only the create was stamped")
        assertEquals(songs.map { it.videoId }, ops.fold().lists.getValue("p1").songs.map { it.videoId })
    }

    @Test
    fun `a remote edit landing while capture reads the store is not overwritten by the stale local value`() {
        val store = linkedMapOf<String, JsonElement>("k" to JsonPrimitive(1))
        var during: (() -> Unit)? = null
        // The snapshot copies the store and then runs the during hook, so the remote edit starts
        // only after capture has read the old value.
        val mirror = Mirror("likes", MirrorBaseline(File(dir, "race.json")), { LinkedHashMap(store).also { during?.invoke() } }) { ups, dels ->
            store.putAll(ups)
            dels.forEach(store::remove)
        }
        val recorded = mutableListOf<JsonElement>()
        // A recorder that keeps each body it is given, so the test can see whether capture records
        // anything.
        mirror.attach(object : SyncRecorder {
            override fun itemId(collection: String, naturalKey: String) = naturalKey
            override fun record(collection: String, id: String, body: JsonElement, deleted: Boolean): Hlc {
                recorded += body
                return Hlc(0, 0, "pc1")
            }
            override fun knows(collection: String, id: String) = false
            override fun changed() {}
        })
        // The first capture records the initial k; clearing the list leaves only what later
        // captures record.
        assertEquals(1, mirror.capture())
        recorded.clear()
        // The other PC's edit is applied from another thread once capture has read the store; the
        // capture goes on when that has happened or is held up waiting for it.
        val remote = Envelope(Hlc(1, 0, "pc2"), body = buildJsonObject { put("k", "k"); put("v", 2) })
        val pull = Thread { mirror.applyRemote(listOf("k" to remote)) }
        // The hook clears itself so it runs once. It starts the pull and waits until that thread
        // has finished or is BLOCKED, that is, waiting to enter a synchronized block.
        during = {
            during = null
            pull.start()
            while (pull.isAlive && pull.state != Thread.State.BLOCKED) Thread.sleep(5)
        }
        // Capture must record nothing: the value 1 it read is stale against the remote 2.
        assertEquals(0, mirror.capture(), "recorded $recorded")
        pull.join()
        assertEquals(JsonPrimitive(2), store["k"])
        // Nor is the applied remote value captured afterwards as a local change.
        assertEquals(0, mirror.capture())
        assertTrue(recorded.isEmpty())
    }
}
