/*
 * Runs what an engine plays through FFmpeg's audio filters (JavaCV's FFmpegFrameFilter), built from
 * the equalizer settings: a peaking filter for each band moved off 0 dB, the bass and treble
 * shelves, and the balance; and FFmpeg's atempo when the sound plays at another speed (an
 * episode's, or a Together room's). Off or flat at 1×, the samples pass as they are. The graph is
 * built again when the settings change; once atempo is in it, it stays there (at 1× too) and takes
 * another speed as a command, so the sound it holds goes on. Each engine keeps its own and uses it on
 * its player thread.
 */
package com.drameto.desktop

import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.EQ_BANDS_HZ
import com.drameto.data.settings.EqualizerSettings
import java.nio.IntBuffer
import java.nio.ShortBuffer
import org.bytedeco.ffmpeg.avfilter.AVFilterGraph
import org.bytedeco.ffmpeg.global.avfilter
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacv.FFmpegFrameFilter

class EqFilter {
    private var filter: FFmpegFrameFilter? = null
    private var key: String? = null
    // The speed atempo plays at; null while the graph has none.
    private var tempo: Float? = null

    /** Filters [len] bytes of signed little-endian 16- or 24-bit PCM, played at [speed]; null when the sound stays plain. */
    fun apply(bytes: ByteArray, off: Int, len: Int, bits: Int, channels: Int, rate: Int, speed: Float = 1f): ByteArray? {
        val eq = graphOf(AppSettings.equalizer.value, channels)
        val timed = speed != 1f || tempo != null
        val graph = listOfNotNull(eq, "atempo=$speed".takeIf { timed }).joinToString(",").ifEmpty { null }
        if (graph == null || !Ffmpeg.available || bits !in setOf(16, 24)) { close(); return null }
        val fmt = if (bits == 16) avutil.AV_SAMPLE_FMT_S16 else avutil.AV_SAMPLE_FMT_S32
        val wanted = "$eq|$timed|$bits|$channels|$rate"
        val f = filter?.takeIf { key == wanted } ?: run {
            close()
            FFmpegFrameFilter("$graph,aformat=sample_fmts=${if (bits == 16) "s16" else "s32"}", channels).apply {
                sampleFormat = fmt
                sampleRate = rate
                start()
            }.also { filter = it; key = wanted; tempo = speed.takeIf { timed } }
        }
        if (timed && tempo != speed) {
            // JavaCV keeps the graph to itself.
            val g = FFmpegFrameFilter::class.java.getDeclaredField("afilter_graph").apply { isAccessible = true }.get(f)
            avfilter.avfilter_graph_send_command(g as AVFilterGraph, "atempo", "tempo", "$speed", null as BytePointer?, 0, 0)
            tempo = speed
        }
        val size = bits / 8
        val n = len / size
        // 24-bit samples go in and come out as the top three bytes of 32-bit ones.
        val input = if (bits == 16) ShortBuffer.wrap(ShortArray(n) { i ->
            ((bytes[off + i * 2].toInt() and 0xFF) or (bytes[off + i * 2 + 1].toInt() shl 8)).toShort()
        }) else IntBuffer.wrap(IntArray(n) { i ->
            val p = off + i * 3
            ((bytes[p].toInt() and 0xFF) shl 8) or ((bytes[p + 1].toInt() and 0xFF) shl 16) or (bytes[p + 2].toInt() shl 24)
        })
        f.pushSamples(0, channels, rate, fmt, input)
        val out = java.io.ByteArrayOutputStream(len)
        while (true) {
            val buf = f.pullSamples()?.samples?.firstOrNull() ?: break
            for (i in buf.position() until buf.limit()) {
                val v = if (buf is ShortBuffer) buf[i].toInt() else (buf as IntBuffer)[i] shr 8
                for (b in 0 until size) out.write(v shr (8 * b))
            }
        }
        return out.toByteArray()
    }

    fun close() {
        runCatching { filter?.release() }
        filter = null
        key = null
        tempo = null
    }

    companion object {
        /** The filters for [eq], e.g. "equalizer=f=100.0:t=o:w=0.67:g=6.0,bass=g=3.0"; null when they'd change nothing. */
        fun graphOf(eq: EqualizerSettings, channels: Int): String? {
            if (!eq.enabled) return null
            val parts = EQ_BANDS_HZ.zip(eq.bands).filter { it.second != 0f }
                .map { (hz, g) -> "equalizer=f=$hz:t=o:w=0.67:g=$g" }.toMutableList()
            if (eq.bassDb != 0f) parts += "bass=g=${eq.bassDb}"
            if (eq.trebleDb != 0f) parts += "treble=g=${eq.trebleDb}"
            // Balance turns the other side down: -1 leaves only the left, 1 only the right.
            if (channels == 2 && eq.balance != 0f) {
                parts += "pan=stereo|c0=${minOf(1f, 1 - eq.balance)}*c0|c1=${minOf(1f, 1 + eq.balance)}*c1"
            }
            return parts.takeIf { it.isNotEmpty() }?.joinToString(",")
        }
    }
}
