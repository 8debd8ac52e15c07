/*
 * Opens one FFmpeg grabber on the first frame request and reuses it for every later seek. Both
 * public methods are synchronized, so seeking and releasing never interleave.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.drameto.desktop.Ffmpeg
import com.drameto.desktop.Relay
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Java2DFrameConverter

/**
 * Grabs single video frames at a timestamp from the 360 variant of a video.
 * Audio channels are zeroed since only images are needed.
 */
class FrameLooker(private val videoId: String) {
    private var grabber: FFmpegFrameGrabber? = null
    private val converter = Java2DFrameConverter()
    private var closed = false

    /** Frame at [ms]; null when closed, Ffmpeg is unavailable, no frame is found or grabbing fails. */
    @Synchronized
    fun frameAt(ms: Long): ImageBitmap? {
        if (closed || !Ffmpeg.available) return null
        return runCatching {
            // The grabber is cached only after start succeeds, so a failed start leaves it null
            // and the next call retries.
            val g = grabber ?: FFmpegFrameGrabber(Relay.videoAddress(videoId, 360))
                .apply {
                    audioChannels = 0
                    setOption("protocol_whitelist", "http,tcp,crypto")
                    try {
                        startUnsafe(true)
                    } catch (e: Throwable) {
                        runCatching { releaseUnsafe() }
                        throw e
                    }
                }.also { grabber = it }
            // The timestamp is in microseconds, so 1500 ms seeks to 1,500,000 and negative values
            // clamp to 0.
            g.setVideoTimestamp(ms.coerceAtLeast(0) * 1000)
            g.grabImage()?.let { converter.convert(it)?.toComposeImageBitmap() }
        }.getOrNull()
    }

    @Synchronized
    fun close() {
        // Setting the flag first makes later frameAt calls return null instead of reopening a
        // grabber.
        closed = true
        runCatching { grabber?.releaseUnsafe() }
        grabber = null
    }
}
