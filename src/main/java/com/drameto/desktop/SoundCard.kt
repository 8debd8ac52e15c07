/*
 * Plays PCM audio through a javax.sound SourceDataLine, preferring a named output device and
 * dropping to the default line when that device cannot be found, will not open, or fails during a
 * write. open must be called before the other calls. The playback, position and gain calls all act
 * on whichever line is current, and a fallback swaps that line in place. Once it has fallen back,
 * the instance never tries the named device again.
 */
package com.drameto.desktop

import com.drameto.desktop.play.Outputs
import com.drameto.desktop.ui.Toasts

import java.io.IOException

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.FloatControl
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine

/**
 * PcmOut backed by a javax.sound line. Opens the requested format if the
 * card accepts it, otherwise retries as 16-bit.
 */
class SoundCard(private val device: String? = DesktopPrefs.outputDevice.value, // mixer name; null = default
    private val opener: (Mixer.Info?, DataLine.Info) -> SourceDataLine = ::openLine,
    private val onFallback: () -> Unit = { System.err.println("SoundCard: $device unavailable, playing on Windows default"); Toasts.show("Playing on Windows default") }) : PcmOut {
    // Current output line; null until open succeeds, and replaced when write falls back.
    private var line: SourceDataLine? = null

    /** True once a chosen device refused to open; stays true for the session. */
    @Volatile private var fellBack = false

    // Mirrors start/stop so a line opened during a fallback can be restarted only if playback was
    // running.
    @Volatile private var running = false
    // Format the current line was opened with, reused when reopening on the default line.
    private var opened: AudioFormat? = null

    /** Frame position folded in from lines retired by fallback, so playback position only moves forward. */
    @Volatile private var base = 0L

    // A missing mixer and an open failure on the named device both lead to the same fallback. An
    // exception from the default line is not caught and reaches the caller.
    override fun open(format: AudioFormat): AudioFormat {
        if (device != null && !fellBack) {
            val mixer = Outputs.mixerFor(device)
            if (mixer != null) {
                try {
                    return openOn(mixer, format)
                } catch (t: Throwable) {
                    System.err.println("SoundCard: $device won't open: ${t.message}")
                }
            }
            fallBack()
        }
        return openOn(null, format)
    }

    private fun fallBack() {
        fellBack = true
        onFallback()
    }

    private fun openOn(mixer: Mixer.Info?, format: AudioFormat): AudioFormat {
        // Tries the requested format, then 16-bit signed little-endian at the same rate and
        // channels; distinct drops the second entry when the request already matches it.
        val candidates = listOf(
            format,
            AudioFormat(format.sampleRate, 16, format.channels, true, false),
        ).distinct()

        var last: Exception? = null
        for (fmt in candidates) {
            val info = DataLine.Info(SourceDataLine::class.java, fmt)
            try {
                val sdl = opener(mixer, info)
                // Buffer size is about half a second of audio: 44100 Hz stereo 16-bit has a 4-byte
                // frame, so 44100 * 4 / 2 = 88200 bytes.
                sdl.open(fmt, (fmt.frameRate * fmt.frameSize / 2).toInt())
                line = sdl
                opened = fmt
                return fmt
            } catch (e: Exception) {
                last = e
            }
        }
        // Reports the last candidate's error after every format has been refused.
        throw IOException("The sound card won't play ${format.sampleRate.toInt()} Hz: ${last?.message}")
    }

    override fun write(bytes: ByteArray, off: Int, len: Int): Int {
        // Before open succeeds, nothing is written and zero is returned.
        val l = line ?: return 0
        return try {
            l.write(bytes, off, len)
        } catch (e: Exception) {
            // A chosen device can stop working mid-song. Fall back to the
            // default card; if even that fails, the error propagates.
            if (device == null || fellBack) {
                throw e
            }
            val fmt = opened ?: throw e
            // Carries the retired line's frames into base, so a line that held 441000 frames still
            // reports at least 441000 after the new line restarts at zero.
            base += try {
                l.longFramePosition
            } catch (_: Throwable) {
                0L
            }
            try {
                l.close()
            } catch (_: Throwable) {
            }
            fallBack()
            openOn(null, fmt)
            if (running) line?.start()
            // Reports the chunk as unwritten, since it never reached the new line.
            0
        }
    }

    override fun start() { running = true; line?.start() }

    override fun stop() { running = false; line?.stop() }

    override fun flush() { line?.flush() }

    override fun drain() { line?.drain() }

    override fun close() { line?.close() }

    // Adds the frames of lines retired by fallback to the current line's count.
    override val framePosition: Long get() = base + (line?.longFramePosition ?: 0L)

    override fun setGainDb(db: Float): Boolean {
        val gain = line?.let {
            if (it.isControlSupported(FloatControl.Type.MASTER_GAIN))
                it.getControl(FloatControl.Type.MASTER_GAIN) as? FloatControl
            else null
        } ?: return false
        // Requests outside the control's range are clamped to its minimum or maximum. The method
        // returns false when no line is open or the line has no master gain.
        gain.value = db.coerceIn(gain.minimum, gain.maximum)
        return true
    }

    companion object {
        private fun openLine(mixer: Mixer.Info?, info: DataLine.Info): SourceDataLine =
            if (mixer == null) AudioSystem.getLine(info) as SourceDataLine
            else AudioSystem.getMixer(mixer).getLine(info) as SourceDataLine
    }
}
