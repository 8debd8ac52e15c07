/*
 * Checks that a recorded play and its listened time survive a flush followed by a fresh
 * History.init over the same directory. StorageKey is process-wide, so it is reset and set up with
 * no cipher before the test and reset again afterwards.
 */
package com.drameto.data.history

import android.content.Context
import com.drameto.data.model.Song
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class HistoryStoreTest {
    @Test
    fun `a play and its listened time are still there after a restart`() {
        val root = Files.createTempDirectory("klang-history").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        try {
            History.init(Context(root))
            // record returns the value that updateListened later uses to find this play.
            val at = History.record(Song("hist00001", "Kept", "Someone"), 0L)
            History.updateListened(at, 95_000L)
            // What the shutdown hook does, then a fresh start reading the file.
            History.flush()
            History.init(Context(root))
            val kept = History.records.value.single { it.videoId == "hist00001" }
            assertEquals(95_000L, kept.listenedMs)
        } finally {
            StorageKey.forgetForTests()
            root.deleteRecursively()
        }
    }
}
