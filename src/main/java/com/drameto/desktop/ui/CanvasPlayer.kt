/*
 * Decodes one video URL on a background daemon thread, pacing frames to the stream's frame rate
 * and publishing each as an ImageBitmap through StateFlows. start launches the thread, the thread
 * flips the state to Playing once the first picture arrives, and dispose stops the loop. Any
 * failure resets the state to Cover and clears the frame.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.drameto.desktop.Ffmpeg
import com.drameto.desktop.Relay
import com.drameto.desktop.redact

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Java2DFrameConverter

/** Decodes a canvas video on a daemon thread and publishes its frames as [ImageBitmap]s.
 *
 *  The input goes through [Relay]; while nothing plays (or after a failure) the state is [State.Cover]. */
class CanvasPlayer(private val url: String) {

    enum class State { Cover, Playing }

    private val _state = MutableStateFlow(State.Cover)
    val state: StateFlow<State> = _state.asStateFlow()
    private val _frame = MutableStateFlow<ImageBitmap?>(null)
    val frame: StateFlow<ImageBitmap?> = _frame.asStateFlow()

    /**
     * Both flags are written by callers and read by the decode thread, hence volatile.
     */
    @Volatile private var stopped = false
    @Volatile var paused = false
    private var thread: Thread? = null

    fun start() {
        // Only the first call starts a thread; later calls, even after dispose, do nothing.
        if (thread != null) return
        thread = Thread({ run() }, "canvas").apply { isDaemon = true; start() }
    }

    /**
     * Interrupting wakes the thread from Thread.sleep so it exits promptly instead of finishing a
     * pause or frame wait.
     */
    fun dispose() { stopped = true; thread?.interrupt() }

    private fun run() {
        // Without FFmpeg the state simply stays Cover.
        if (!Ffmpeg.available) return
        val converter = Java2DFrameConverter()
        try {
            val safe = Relay.input(url)
            FFmpegFrameGrabber(safe).use { grab ->
                grab.setOption("rw_timeout", "5000000")
                // Restrict the protocols the grabber may open, so the input can't reach file:// or anything unexpected.
                if (safe != url) grab.setOption("protocol_whitelist", "http,tcp")
                else if (url.startsWith("http")) grab.setOption("protocol_whitelist", "http,https,tls,tcp,crypto")
                grab.start()
                // A rate of 1 or lower, or NaN, falls back to 25 fps, so 30 fps gives a 33 ms
                // budget and the fallback gives 40 ms.
                val rate = grab.frameRate.takeIf { it > 1.0 } ?: 25.0
                val budgetMs = (1000.0 / rate).toLong()
                while (!stopped) {
                    if (paused) {   // Nothing is decoded while paused
                        Thread.sleep(100)
                        continue
                    }
                    val began = System.nanoTime()
                    val frame = grab.grabImage()
                    // At end of stream, seeking to zero makes the video loop.
                    if (frame == null) { grab.timestamp = 0; continue }
                    val img = converter.convert(frame) ?: continue
                    _frame.value = img.toComposeImageBitmap()
                    _state.value = State.Playing
                    val spentMs = (System.nanoTime() - began) / 1_000_000
                    // With a 40 ms budget and 12 ms spent decoding, this sleeps 28 ms.
                    if (budgetMs > spentMs) Thread.sleep(budgetMs - spentMs)    // One picture per frame the clock allows
                }
            }
        } catch (_: InterruptedException) {
        } catch (e: Exception) {
            // Errors caused by dispose are not reported.
            if (!stopped) System.err.println("Canvas: couldn't play it: ${redact(e.message, url)}")
            _state.value = State.Cover
            _frame.value = null
        }
    }
}
