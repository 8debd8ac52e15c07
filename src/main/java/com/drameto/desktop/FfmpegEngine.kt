/*
 * Plays ordinary streams and files (Opus, AAC, MP3, HLS, local files) through FFmpeg: a player
 * thread opens the address with JavaCV's FFmpegFrameGrabber (web sources and sealed files through
 * the loopback Relay, see relayFirst), decodes to 16-bit stereo and writes it to a PcmOut. Pause,
 * seek, volume and dispose run on other threads and talk to the player thread through volatile
 * fields plus notifyAll on a lock, as in FlacEngine.
 */
package com.drameto.desktop

import java.nio.ShortBuffer
import javax.sound.sampled.AudioFormat
import kotlin.math.log10
import kotlin.math.roundToInt
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FrameGrabber

/**
 * An [Engine] decoding [address] with FFmpeg.
 *
 * @param startAtMs where to start.
 * @param live a live stream (no length, no seeking); live http addresses skip the relay.
 * @param onStarted called once, when the first sound has been written.
 * @param onEnd called when the stream has played to its end.
 * @param onError called with a message when the stream can't be opened or stops.
 * @param speed the speed to play at (an episode's, a Together room's), read as it plays; positions stay in the stream's time.
 */
class FfmpegEngine(
    private val address: String,
    private val startAtMs: Long,
    autoplay: Boolean,
    private val onStarted: () -> Unit,
    private val onEnd: () -> Unit,
    private val onError: (String) -> Unit,
    private val live: Boolean = false,
    private val out: PcmOut = SoundCard(),
    private val speed: () -> Float = { 1f },
) : Engine {
    private val lock = Object()

    @Volatile private var disposed = false
    @Volatile private var paused = !autoplay
    @Volatile private var seekRequest: Long? = null
    // Position reported while a seek is pending.
    @Volatile private var seekingTo: Long? = null
    @Volatile private var started = false
    @Volatile private var opened = false
    @Volatile private var duration = 0L
    @Volatile private var volume = 1.0
    // Gain applied to samples in software; 1.0 when the line took the volume as a dB gain.
    @Volatile private var softGain = 1.0
    // Position in ms of the first sample written since the last (re)start or change of speed, and
    // the line's frame position where it plays; the line's frames since then stand for pace times
    // as much stream.
    @Volatile private var runStartMs = 0L
    @Volatile private var lineBase = 0L
    @Volatile private var pace = 1f
    private val eq = EqFilter()

    /** What FFmpeg reports about the stream, once open. */
    @Volatile var codec: String? = null
        private set
    @Volatile var kbps: Int? = null
        private set
    @Volatile var sampleRate: Int = 0
        private set

    private val player = Thread({ run() }, "ffmpeg-play").apply {
        isDaemon = true
        priority = Thread.MAX_PRIORITY
        start()
    }

    private fun run() {
        var grabber: FFmpegFrameGrabber? = null
        try {
            if (!Ffmpeg.available) throw IllegalStateException("FFmpeg isn't available")
            val input = if (relayFirst(address, live)) Relay.input(address) else address
            val g = FFmpegFrameGrabber(input).also { grabber = it }.apply {
                setSampleMode(FrameGrabber.SampleMode.SHORT)
                audioChannels = 2
                setOption("reconnect", "1")
                // Microseconds: a stalled read gives up instead of hanging the player.
                setOption("rw_timeout", "15000000")
            }
            g.start()
            if (disposed) return
            val rate = g.sampleRate.takeIf { it > 0 } ?: throw IllegalStateException("no audio in the stream")
            sampleRate = rate
            codec = g.audioCodecName
            kbps = g.audioBitrate.takeIf { it > 0 }?.let { it / 1000 }
            duration = if (live) 0L else (g.lengthInTime / 1000).coerceAtLeast(0L)
            out.open(AudioFormat(rate.toFloat(), 16, 2, true, false))
            opened = true
            applyVolume()
            if (startAtMs > 0 && !live) g.setAudioTimestamp(startAtMs * 1000)
            if (disposed) return
            if (!paused) out.start()
            play(g, rate)
        } catch (e: Exception) {
            if (!disposed) onError(redact(e.message, address) ?: "couldn't play the stream")
        } finally {
            runCatching { grabber?.close() }
            eq.close()
            out.close()
        }
    }

    /** Decodes and writes until the end, dispose, or an error; seeks restart the anchor. */
    private fun play(g: FFmpegFrameGrabber, rate: Int) {
        var anchored = false
        var bytes = ByteArray(0)
        // Frames written to the line since lineBase.
        var written = 0L
        while (!disposed) {
            seekRequest?.let {
                seekRequest = null
                out.flush()
                eq.close()
                g.setAudioTimestamp(it * 1000)
                anchored = false
            }
            val frame = g.grabSamples()
            if (frame == null) {
                if (disposed) return
                if (seekRequest != null) continue
                // Lets the queued audio finish before reporting the end; a seek meanwhile goes on.
                out.drain()
                if (disposed) return
                if (seekRequest != null) continue
                onEnd()
                return
            }
            val buf = frame.samples?.firstOrNull() as? ShortBuffer ?: continue
            val n = buf.remaining()
            if (n == 0) continue
            if (!anchored) {
                anchored = true
                out.flush()
                runStartMs = (frame.timestamp / 1000).coerceAtLeast(0L)
                lineBase = out.framePosition
                written = 0
                pace = speed()
                seekingTo = null
            } else if (speed() != pace) {
                // Another speed goes on, with no gap, after what the line holds: its frames from there
                // stand for the new pace. The position holds still while the anchor moves there.
                seekingTo = positionMs()
                runStartMs += (written * 1000 * pace / rate).toLong()
                lineBase += written
                written = 0
                pace = speed()
                seekingTo = null
            }
            if (bytes.size < n * 2) bytes = ByteArray(n * 2)
            val gain = softGain
            val at = buf.position()
            for (i in 0 until n) {
                val v = if (gain == 1.0) buf[at + i].toInt()
                else (buf[at + i] * gain).roundToInt().coerceIn(-32768, 32767)
                bytes[i * 2] = v.toByte()
                bytes[i * 2 + 1] = (v shr 8).toByte()
            }
            // n counts samples of both channels, so the bytes are always whole frames.
            val filtered = eq.apply(bytes, 0, n * 2, 16, 2, rate, pace)
            if (!write(filtered ?: bytes, 0, filtered?.size ?: (n * 2))) continue
            written += (filtered?.size ?: (n * 2)) / 4
            if (!started) {
                started = true
                onStarted()
            }
        }
    }

    /** Writes to the line, waiting while paused; false when disposed or a seek is requested. */
    private fun write(bytes: ByteArray, off: Int, len: Int): Boolean {
        var at = off
        var left = len
        while (left > 0) {
            if (disposed || seekRequest != null) return false
            if (paused) {
                synchronized(lock) { while (paused && !disposed && seekRequest == null) lock.wait(200) }
                continue
            }
            val n = out.write(bytes, at, left)
            at += n
            left -= n
        }
        return true
    }

    override fun play() {
        paused = false
        if (opened) out.start()
        synchronized(lock) { lock.notifyAll() }
    }

    override fun pause() {
        paused = true
        if (opened) out.stop()
    }

    override fun seek(ms: Long) {
        if (live) return
        val to = if (duration > 0) ms.coerceIn(0, duration) else ms.coerceAtLeast(0)
        seekingTo = to
        seekRequest = to
        if (opened) out.flush()
        synchronized(lock) { lock.notifyAll() }
    }

    override fun positionMs(): Long {
        seekingTo?.let { return it }
        if (!started || sampleRate <= 0) return startAtMs
        return runStartMs + ((out.framePosition - lineBase) * 1000 * pace / sampleRate).toLong()
    }

    override fun durationMs(): Long = duration

    override fun setVolume(v: Double) {
        volume = v.coerceIn(0.0, 1.0)
        applyVolume()
    }

    private fun applyVolume() {
        if (!opened) return
        val db = if (volume <= 0.0) -80f else (20 * log10(volume)).toFloat()
        // Without a gain control on the line, play scales the samples instead.
        softGain = if (out.setGainDb(db)) 1.0 else volume
    }

    override fun dispose() {
        // The player thread closes the grabber and the line as it leaves.
        disposed = true
        if (opened) {
            out.stop()
            out.flush()
        }
        synchronized(lock) { lock.notifyAll() }
    }
}
