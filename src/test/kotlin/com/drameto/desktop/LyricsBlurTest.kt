package com.drameto.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.LyricsSource
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import stubs.lyrics.LrclibServer

/** Settings → Lyrics → "Blur unfocused lyrics" reaches the synced rows that the pane draws. */
class LyricsBlurTest {
    @Test
    fun `blur unfocused lyrics softens the lines around the active one, and only when on`() {
        LrclibServer.start(port = 0).use { server ->
            System.setProperty("klang.lrclib.host", server.base)
            AppSettings.setLyricsSource("stubSong001", LyricsSource.LRCLIB)
            val was = AppSettings.ui.value.blurLyrics
            try {
                val song = Song("stubSong001", "Glass Harbour", "Aria Vale", null, "0:04")
                // Stands still on the second line (1.4 s - 2.3 s) of the stand-in's timed record.
                val clock = LyricsClock({ 4_020L }, { 1_500L }, {})
                val scene = ImageComposeScene(600, 500)
                try {
                    scene.setContent {
                        CompositionLocalProvider(LocalLyricsClock provides clock) { LyricsPane(song, Modifier.fillMaxSize()) }
                    }
                    var t = 0L
                    // Two seconds of frames let the row animations settle before the picture is read.
                    fun shot(): ByteArray {
                        repeat(20) { t += 100_000_000L; scene.render(t) }
                        return scene.render(t).encodeToData()!!.bytes
                    }
                    AppSettings.updateUi { it.copy(blurLyrics = false) }
                    // The lyrics arrive from the stand-in: wait until the picture stops changing.
                    var sharp = shot()
                    for (i in 0 until 100) {
                        Thread.sleep(100)
                        val next = shot()
                        if (i > 10 && next.contentEquals(sharp)) break
                        sharp = next
                    }
                    AppSettings.updateUi { it.copy(blurLyrics = true) }
                    assertFalse(shot().contentEquals(sharp))
                    AppSettings.updateUi { it.copy(blurLyrics = false) }
                    assertTrue(shot().contentEquals(sharp))
                } finally {
                    scene.close()
                }
            } finally {
                AppSettings.updateUi { it.copy(blurLyrics = was) }
                AppSettings.setLyricsSource("stubSong001", null)
                System.clearProperty("klang.lrclib.host")
            }
        }
    }
}
