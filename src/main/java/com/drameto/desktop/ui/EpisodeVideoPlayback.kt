/*
 * Opens the episode's video through the relay with ffmpeg and, while the coroutine stays active,
 * publishes decoded images into the shared frame state. Each pass compares the grabbed frame's
 * timestamp with the player's position: it holds while paused near the drawn frame, seeks when far
 * off, drops late frames and delays early ones. Any failure other than cancellation calls the
 * current failed callback, and the grabber is released on exit.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import com.drameto.data.podcasts.VideoQuality
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.InterfaceSettings
import com.drameto.desktop.Ffmpeg
import com.drameto.desktop.Player
import com.drameto.desktop.Relay
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.bytedeco.javacv.FFmpegFrameGrabber
import kotlin.math.abs

// Plays one episode's video from the relay, keeping the drawn frame
// in step with the player's position. ffmpeg's protocol whitelist
// keeps the stream on http, tcp and crypto.
internal suspend fun episodeVideoPlayback(
    videoId: String,
    ui: State<InterfaceSettings>,
    frame: MutableState<ImageBitmap?>,
    failed: State<() -> Unit>,
) {
    // Without ffmpeg nothing can be decoded, so the caller is told at once and no grabber is made.
    if (!Ffmpeg.available) {
        failed.value()
        return
    }
    val grabber = FFmpegFrameGrabber(Relay.videoAddress(videoId, ui.value.videoQuality)).apply {
        audioChannels = 0
        setOption("reconnect", "1")
        setOption("protocol_whitelist", "http,tcp,crypto")
    }
    grabber.pixelFormat = 28
    try {
        grabber.startUnsafe(true)
        // The quality that actually came back, from the decoded size.
        EpisodeVideo.shown.value =
            VideoQuality.rung(grabber.imageWidth, grabber.imageHeight)
        // Position of the last drawn frame; Long.MIN_VALUE after a reset.
        var drained = Long.MIN_VALUE
        while (currentCoroutineContext().isActive) {
            val target = Player.positionMs()
            val paused = !Player.playing.value
            // Paused with a drawn frame close to the position: wait.
            val hold = paused && frame.value != null && drained != Long.MIN_VALUE &&
                abs(target - drained) < 700
            if (hold) { delay(100); continue }
            val still = grabber.grabImage()
            if (still == null) { delay(250); continue }
            // The grabber's timestamp is in microseconds; dividing by 1000 gives milliseconds,
            // comparable with positionMs.
            val now = grabber.timestamp / 1000
            // Too far off the position: seek the stream there instead.
            val tooFar = abs(now - target) >
                // With target 10000 and now 10800, the 800 gap forces a seek when paused but not
                // when playing.
                if (paused) 700 else 1500
            if (tooFar) {
                // Negative positions clamp to zero, and resetting drained stops the next pass from
                // holding.
                grabber.setVideoTimestamp(target.coerceAtLeast(0) * 1000)
                drained = Long.MIN_VALUE
                continue
            }
            // While playing, frames behind the position are skipped and
            // frames ahead of it wait, scaled by the playback speed.
            if (!paused && now < target - 80) continue
            if (!paused && now > target + 15) {
                val speed = AppSettings.sound.value.speed
                    .coerceIn(0.5f, 2f)
                // With now 5100, target 5000 and speed 2, the wait is 50 ms; the 250 cap keeps one
                // early frame from stalling the loop.
                val wait = ((now - target) / speed).toLong()
                delay(wait.coerceIn(1, 250))
            }
            frame.value = frameBitmap(still)
            drained = now
        }
    } catch (e: Exception) {
        if (currentCoroutineContext().isActive) {     // a cancelled job ends quietly
            System.err.println("EpisodeVideo: $videoId: ${e.message?.take(160)}")
            failed.value()
        }
    } finally {
        runCatching { grabber.releaseUnsafe() }
    }
}
