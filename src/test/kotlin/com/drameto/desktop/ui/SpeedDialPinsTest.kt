/*
 * Checks that a pinned speed-dial tile outlives a restart and leads the tiles taken from history.
 * Calling start again on the same folder stands for the restart, so a pin seen afterwards has to
 * come from the settings kept in that folder.
 */
package com.drameto.desktop.ui

import android.content.Context
import com.drameto.data.history.SpeedDial
import com.drameto.data.model.ShelfItem
import com.drameto.data.settings.AppSettings
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** The speed-dial tile's pin switch, kept across a restart. */
class SpeedDialPinsTest {
    /**
     * The key is cleared before init so that each call starts over on the folder and does not keep
     * state from the previous call.
     */
    private fun start(dir: File) {
        StorageKey.forgetForTests()
        StorageKey.init(dir, VaultCipher.None)
        AppSettings.init(Context(dir))
    }

    @Test
    fun `a pinned tile leads the speed dial after a restart, until it is unpinned`() {
        val root = Files.createTempDirectory("klang").toFile()
        try {
            start(root)
            val song = ShelfItem("Tidewater", "Aria Vale", videoId = "stubSong002")
            val album = ShelfItem("Glass Harbour", "Aria Vale", browseId = "MPREb_stubGlassHarbour")
            togglePinned(album)
            start(root)
            val pins = AppSettings.ui.value.pinnedSpeedDial
            assertEquals(listOf(album), pins)
            // History knows the album under an older title: the pinned copy stands in for it, first.
            val history = listOf(song, album.copy(title = "Glass Harbour (old)"))
            assertEquals(listOf(album, song), SpeedDial.withPins(pins, history))
            // Unpinning with the old title still empties the pins. The test therefore expects the
            // pin to be matched by something other than the title, such as the shared browseId.
            togglePinned(album.copy(title = "Glass Harbour (old)"))
            start(root)
            assertEquals(emptyList(), AppSettings.ui.value.pinnedSpeedDial)
        } finally {
            // The key is cleared here too, so the next test does not inherit this folder's key.
            StorageKey.forgetForTests()
            root.deleteRecursively()
        }
    }
}
