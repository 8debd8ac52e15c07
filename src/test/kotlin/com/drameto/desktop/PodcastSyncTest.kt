/*
 * Checks that a show follow, a saved episode and an episode's progress written by a second device
 * reach this desktop through the TestAccount server. The desktop's DesktopAccountSync signs up and
 * imports first. A separate KlangAccount then signs in as pc2 and drives its own SyncEngine over
 * two Mirrors whose snapshots are plain maps. The order matters: build the engine, attach the
 * mirrors, fill the maps, capture, push with syncNow, and only then let the desktop's sync pull
 * them into Podcasts. The finally block closes the desktop sync and deletes the temp folder even
 * when an assertion fails.
 */
package com.drameto.desktop

import com.drameto.data.accountsync.LibraryMirrors
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.PodcastShow
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.sync.AccountVault
import com.drameto.data.sync.HlcClock
import com.drameto.data.sync.HttpKlangApi
import com.drameto.data.sync.KlangAccount
import com.drameto.data.sync.Mirror
import com.drameto.data.sync.MirrorBaseline
import com.drameto.data.sync.SyncEngine
import com.drameto.data.sync.SyncState
import com.drameto.desktop.account.DesktopAccountSync
import com.drameto.desktop.account.DesktopSync
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** A show followed on another PC, with an episode's progress and a saved episode, reaches this one. */
class PodcastSyncTest {
    @Test
    fun `a show followed on another PC arrives with its progress and saved episode`() = runBlocking {
        val dir = Files.createTempDirectory("klang-podsync").toFile()
        TestAccount.start()
        val server = TestAccount.server
        val password = "amber-lantern-field"
        try {
            val pc = DesktopAccountSync.current
            pc.account.requestSignupCode("pods@example.com")
            // The sign-up code is read from the test server for the same address.
            pc.account.signUp("pods@example.com", server.codeFor("pods@example.com")!!, password.toCharArray())
            pc.importNow()
            // Waits out DesktopSync.CAPTURE_DEBOUNCE_MS with 500 ms to spare before the other
            // device starts writing.
            Thread.sleep(DesktopSync.CAPTURE_DEBOUNCE_MS + 500)

            // The other PC follows a show, saves one of its episodes and gets halfway through it.
            val other = KlangAccount(HttpKlangApi(server.base), AccountVault(File(dir, "other.bin")), "pc2")
            other.signIn("pods@example.com", password.toCharArray())
            // encodeDefaults = true writes default-valued fields too, so every field of the
            // records lands in the JSON.
            val json = Json { encodeDefaults = true }
            val show = PodcastShow("MPSPsyncshow", "Night Shift", "Ora Lind")
            val episode = PodcastEpisode("syncEpisod1", "Part one", show.title, show.browseId)
            val saved = LinkedHashMap<String, JsonElement>()
            val progress = LinkedHashMap<String, JsonElement>()
            // Each snapshot lambda copies its map at capture time; the apply lambdas ignore what
            // comes in, as this device only sends.
            val mirrors = listOf(
                Mirror(LibraryMirrors.SAVED, MirrorBaseline(File(dir, "saved.json")), { LinkedHashMap(saved) }) { _, _ -> },
                Mirror("progress", MirrorBaseline(File(dir, "progress.json")), { LinkedHashMap(progress) }) { _, _ -> },
            )
            // The scope is cancelled at once, so the engine cannot run work of its own in it;
            // syncing happens only through the syncNow call below.
            val engine = SyncEngine(
                other.api, other, SyncState(File(dir, "other-state.json")), mirrors,
                HlcClock(other.deviceId()!!, System::currentTimeMillis), CoroutineScope(Job()).also { it.cancel() },
            )
            mirrors.forEach { it.attach(engine) }
            // Keys take the form show:<browseId> and episode:<videoId> in the saved map, which the
            // desktop reads back into subscriptions and saved.
            saved["show:${show.browseId}"] = json.encodeToJsonElement(PodcastShow.serializer(), show)
            saved["episode:${episode.videoId}"] =
                json.encodeToJsonElement(Podcasts.SavedEpisode.serializer(), Podcasts.SavedEpisode(episode, 1_000L))
            // Progress at 600 000 of 1 200 000 ms, halfway through, not finished.
            progress["episode:${episode.videoId}"] = json.encodeToJsonElement(
                Podcasts.Progress.serializer(), Podcasts.Progress(episode, 600_000L, 1_200_000L, false, 2_000L),
            )
            // Capture must come after the maps are filled, or syncNow would push empty snapshots.
            mirrors.forEach { it.capture() }
            engine.syncNow()

            // The desktop pulls what pc2 pushed; each assertion checks one of the three records in
            // Podcasts' flows.
            pc.sync()
            assertEquals(show, Podcasts.subscriptions.value.find { it.browseId == show.browseId })
            assertEquals(600_000L, Podcasts.progress.value[episode.videoId]?.positionMs)
            assertEquals(1_000L, Podcasts.saved.value.find { it.episode.videoId == episode.videoId }?.savedAt)
        } finally {
            DesktopAccountSync.current.close()
            dir.deleteRecursively()
        }
    }
}
