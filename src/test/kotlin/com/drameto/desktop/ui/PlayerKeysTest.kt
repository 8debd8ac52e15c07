@file:OptIn(InternalComposeUiApi::class)

package com.drameto.desktop.ui

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.drameto.data.innertube.StandIn
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.App
import com.drameto.desktop.Player
import com.drameto.desktop.TestAccount
import com.drameto.desktop.Tones
import com.drameto.desktop.play.PlayQueue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The playback keys, sent to the main window's content as the app composes it. */
class PlayerKeysTest {
    private fun ImageComposeScene.press(key: Key, ctrl: Boolean = false, char: Char? = null) {
        for (type in listOf(KeyEventType.KeyDown, KeyEventType.KeyUp)) {
            sendKeyEvent(KeyEvent(key, type, char?.code ?: 0, isCtrlPressed = ctrl))
            render()
        }
    }

    @Test
    fun `playback keys act on the player in the window, and a space typed in the search box only types`() {
        StandIn.start()
        Tones.out
        // The window's content reads the account sync, which main starts before the window.
        TestAccount.start()
        PlayQueue.reset()
        AppSettings.updatePlayback { it.copy(automix = false, crossfadeSeconds = 0, autoplay = false) }
        Player.setVolume(0.5)
        Player.playAll(Tones.songs(Tones.wav("keys", 30.0)), 0)
        assertTrue(Tones.waitFor { Player.playing.value })

        val scene = ImageComposeScene(1200, 800) { App() }
        try {
            repeat(3) { scene.render() }
            scene.press(Key.Spacebar, char = ' ')
            assertTrue(Tones.waitFor { !Player.playing.value }, "Space pauses")
            val shuffled = Player.shuffled.value
            scene.press(Key.S, ctrl = true)
            assertEquals(!shuffled, Player.shuffled.value)
            scene.press(Key.DirectionDown, ctrl = true)
            assertEquals(0.4, Player.volume.value, 1e-9)

            // Ctrl+K puts the caret in the search box: a space typed there is text, not a play key.
            scene.press(Key.K, ctrl = true)
            scene.press(Key.Spacebar, char = ' ')
            Thread.sleep(500)
            assertFalse(Player.playing.value)

            // Escape gives the keys back to the player.
            scene.press(Key.Escape)
            scene.press(Key.Spacebar, char = ' ')
            assertTrue(Tones.waitFor { Player.playing.value }, "Space plays again")
        } finally {
            scene.close()
            Player.pauseAll()
            PlayQueue.reset()
        }
    }
}
