/*
 * Renders App in an off-screen 1200×800 ImageComposeScene with FullScreen shown, and clicks at
 * fixed pixel spots to pause, play, set the volume and seek the Player. The setup turns off
 * automix, crossfade and autoplay, then waits until one 60-second tone is playing with a known
 * duration before the scene is built. The finally block closes the scene and resets the shared
 * Player and PlayQueue.
 */
@file:OptIn(InternalComposeUiApi::class)

package com.drameto.desktop.ui

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import com.drameto.data.innertube.StandIn
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.App
import com.drameto.desktop.Player
import com.drameto.desktop.TestAccount
import com.drameto.desktop.Tones
import com.drameto.desktop.play.PlayQueue
import kotlin.test.Test
import kotlin.test.assertTrue

/** The full-screen player's own controls, clicked in the main window's content as the app composes it. */
class FullScreenTest {
    /**
     * A click is a move, a press and a release at one point, followed by a render so the result is
     * drawn before the next check.
     */
    private fun ImageComposeScene.click(x: Float, y: Float) {
        val at = Offset(x, y)
        sendPointerEvent(PointerEventType.Move, at)
        sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
        sendPointerEvent(PointerEventType.Release, at, buttons = PointerButtons(), button = PointerButton.Primary)
        render()
    }

    @Test
    fun `full screen pauses, plays, sets the volume and seeks`() {
        StandIn.start()
        Tones.out
        TestAccount.start()
        PlayQueue.reset()
        // With automix, crossfade and autoplay off, only the one tone plays.
        AppSettings.updatePlayback { it.copy(automix = false, crossfadeSeconds = 0, autoplay = false) }
        // Starting at half volume means a reading near 1.0 later can only come from the click.
        Player.setVolume(0.5)
        Player.playAll(Tones.songs(Tones.wav("full", 60.0)), 0)
        // The seek check needs a known duration, so the test waits until it is above zero.
        assertTrue(Tones.waitFor { Player.playing.value && Player.duration.value > 0 })
        FullScreen.show()
        val scene = ImageComposeScene(1200, 800) { App() }
        try {
            repeat(3) { scene.render() }
            // The controls run along the bottom, 40 dp in: play/pause first, the volume rail last.
            scene.click(60f, 740f)
            assertTrue(Tones.waitFor { !Player.playing.value }, "pauses")
            scene.click(60f, 740f)
            assertTrue(Tones.waitFor { Player.playing.value }, "plays")
            // 1159 is 41 pixels from the right edge, at the end of the volume rail.
            scene.click(1159f, 740f)
            assertTrue(Player.volume.value > 0.95, "full volume at the rail's end")
            // The middle of the window is the middle of the seek rail: about 30 s into the minute.
            scene.click(600f, 740f)
            // The 20 to 45 s window leaves room around the 30 s middle of the 60 s tone.
            assertTrue(Tones.waitFor { Player.positionMs() in 20_000..45_000 }, "seeks")
        } finally {
            scene.close()
            FullScreen.close()
            Player.pauseAll()
            PlayQueue.reset()
        }
    }
}
