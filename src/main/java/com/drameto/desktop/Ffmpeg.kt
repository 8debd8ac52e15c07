/*
 * On first read of available, loads the FFmpeg native libraries, limits FFmpeg logging to errors
 * and routes it through JavaCV's callback. The outcome is cached, so this runs only once per
 * process.
 */
package com.drameto.desktop

import org.bytedeco.ffmpeg.global.avformat
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacpp.Loader
import org.bytedeco.javacv.FFmpegLogCallback

// Loads FFmpeg once per process and installs its log callback.
object Ffmpeg {
    val available: Boolean by lazy {
        val result = runCatching {
            Loader.load(avformat::class.java)
            avutil.av_log_set_level(avutil.AV_LOG_ERROR)
            FFmpegLogCallback.set()
        }
        // Any failure is caught and printed once, and available then stays false for the rest of
        // the process; lazy never retries.
        result.exceptionOrNull()?.let { System.err.println("FFmpeg: not available: $it") }
        result.isSuccess
    }
}
