/*
 * Plays a FLAC stream while it is still downloading: a download thread copies the source into a
 * temporary spool file and wakes waiters on a shared lock, and a player thread decodes that spool
 * with JFLAC and writes PCM to a PcmOut. The player decodes from the beginning through a blocking
 * view of the spool and discards frames before the start or seek target. Only once the whole file
 * has arrived does a seek jump directly through the decoder. Pause, seek, volume and dispose run
 * on other threads and communicate through volatile fields plus notifyAll on the lock, whose waits
 * also poll every 200 ms.
 */
package com.drameto.desktop

import com.drameto.data.storage.SealedSpool
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.ThreadLocalRandom
import javax.sound.sampled.AudioFormat
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.roundToInt
import org.jflac.FLACDecoder
import org.jflac.io.RandomFileInputStream
import org.jflac.metadata.StreamInfo
import org.jflac.util.ByteData

/**
 * Plays a FLAC with JFLAC, decoding from a spool file that the download fills while playback runs.
 *
 *   @param startAtMs where to start; read again until the first sound is written.
 *
 *   @param onStarted called once, when the first sound has been written.
 *
 *   @param onEnd called when the song has played to its end.
 *
 *   @param speed the speed to play at (an episode's, a Together room's), read as it plays; positions stay in the song's time.
 *
 */
class FlacEngine(
    private val source: () -> InputStream,
    private val startAtMs: () -> Long,
    autoplay: Boolean,
    private val onStarted: () -> Unit,
    private val onEnd: () -> Unit,
    private val onError: (String) -> Unit,
    private val out: PcmOut = SoundCard(),
    private val speed: () -> Float = { 1f },
) : Engine {

    /**
     * Shared monitor: the download thread notifies it after each append, and readers waiting for
     * bytes or writes waiting while paused wait on it.
     */
    private val lock = Object()
    private val file = File.createTempFile("klang-", ".spool").apply { deleteOnExit() }
    private val spool = SealedSpool(file)

    /**
     * Bytes appended to the spool so far; written only by the download thread, and it bounds every
     * read by Arriving.
     */
    @Volatile
    private var arrived = 0L

    /**
     * True only when the source reached end of stream without dispose; this is what lets run seek
     * directly.
     */
    @Volatile
    internal var arrivedAll = false
        private set

    /**
     * Once set, Arriving stops waiting and play turns the early end into an error instead of
     * calling onEnd.
     */
    @Volatile
    private var failed: String? = null

    @Volatile
    private var disposed = false

    /** Set under the lock when the player thread has exited before dispose. */
    private var finished = false

    @Volatile
    private var paused = !autoplay

    /**
     * Pending seek in samples; play and write poll it, and play hands it back to run to restart
     * decoding.
     */
    @Volatile
    private var seekRequest: Long? = null

    // Position to report while a seek is pending.

    @Volatile
    private var seekingTo: Long? = null

    /**
     * Set once from the first STREAMINFO; while null, seek does nothing, the duration is 0 and the
     * position is startAtMs().
     */
    @Volatile
    private var info: StreamInfo? = null

    @Volatile
    private var started = false

    @Volatile
    private var runStart = 0L

    @Volatile
    private var lineBase = 0L

    /** The speed since runStart: each frame the line plays stands for this many of the song's. */
    @Volatile
    private var pace = 1f

    @Volatile
    private var volume = 1.0

    /**
     * Gain applied to samples in software; 1.0 when the line accepted the volume as a dB gain.
     */
    @Volatile
    private var softGain = 1.0

    /**
     * The format the line actually opened with; play compares its sample size with the stream's to
     * decide on 24-to-16 conversion.
     */
    @Volatile
    var output: AudioFormat? = null
        private set

    val sampleRate: Int
        get() = info?.sampleRate ?: 0

    val bits: Int
        get() = info?.bitsPerSample ?: 0

    /**
     * Kept so dispose can close it and unblock a read in fetch.
     */
    private var input: InputStream? = null

    private val eq = EqFilter()

    /**
     * The threads start as these initializers run, so every field they use must be declared above
     * them.
     */
    private val download = Thread({ fetch() }, "flac-download").apply {
        isDaemon = true
        start()
    }

    private val player = Thread({ run() }, "flac-play").apply {
        isDaemon = true
        priority = Thread.MAX_PRIORITY
        start()
    }

    /**
     * Copies the source in 64 KiB chunks, publishing the new byte count and waking readers after
     * each append; the finally wakes them again so they see completion or failure.
     */
    private fun fetch() {
        try {
            source().use { body ->
                input = body
                val buffer = ByteArray(64 * 1024)
                while (!disposed) {
                    val n = body.read(buffer)
                    if (n < 0) break
                    spool.append(buffer, 0, n)
                    arrived += n
                    synchronized(lock) { lock.notifyAll() }
                }
            }
            // A loop left because of dispose does not count as complete.
            arrivedAll = !disposed
        } catch (e: Exception) {
            if (!disposed) failed = e.message ?: "the download stopped"
        } finally {
            synchronized(lock) { lock.notifyAll() }
        }
    }

    /**
     * A view over the part of the spool written so far; reads wait for more to arrive.
     */
    private inner class Arriving : InputStream() {
        private var at = 0L

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            synchronized(lock) {
                while (at >= arrived && !arrivedAll && failed == null && !disposed) {
                    lock.wait(200)
                }
            }
            if (disposed) throw IOException("closed")
            // Caught up with everything that arrived: end of stream, whether the download finished
            // or failed.
            if (at >= arrived) return -1
            // Never reads past arrived, so the decoder sees only bytes the download has already
            // written.
            val n = spool.read(at, b, off, min(len.toLong(), arrived - at).toInt())
            if (n > 0) at += n
            return n
        }
    }

    // Random access over the completed spool, used for seeking.

    private inner class Whole : RandomFileInputStream(RandomAccessFile(file, "r")) {
        private var at = 0L
        private var marked = 0L

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray): Int = read(b, 0, b.size)

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (disposed) throw IOException("closed")
            val n = spool.read(at, b, off, len)
            if (n > 0) at += n
            return n
        }

        override fun seek(pos: Long) {
            at = pos.coerceIn(0, spool.length)
        }

        override fun getLength(): Long = spool.length

        /**
         * Returns the distance actually moved after clamping, e.g. at 100 with length 150,
         * skip(80) moves to 150 and returns 50.
         */
        override fun skip(n: Long): Long {
            val to = if (n > spool.length - at) spool.length else (at + n).coerceIn(0, spool.length)
            val moved = to - at
            at = to
            return moved
        }

        override fun markSupported() = true
        @Synchronized
        override fun mark(readlimit: Int) {
            marked = at
        }

        @Synchronized
        override fun reset() {
            at = marked
        }
    }

    /**
     * Each pass opens a fresh stream and decoder; play either ends the song (null, which returns)
     * or returns a sample to seek to, and the loop restarts for it.
     */
    private fun run() {
        var target: Long? = null

        try {
            while (!disposed) {
                // Seek directly only once the whole file has arrived; otherwise decode from the start.

                val fine = arrivedAll && target != null
                val stream: InputStream = if (fine) Whole() else Arriving()
                stream.use {
                    val decoder = FLACDecoder(stream)
                    decoder.readMetadata()
                    val si = decoder.streamInfo ?: throw IOException("no STREAMINFO")
                    if (info == null) open(si)
                    // Without a direct seek, decoding starts at sample 0 and play discards frames
                    // up to the target.
                    val at = if (fine) decoder.seek(target!!).coerceAtLeast(0) else 0L
                    target = play(decoder, si, at, target) ?: return
                }
            }
        } catch (e: Exception) {
            if (!disposed) {
                onError(e.message ?: "couldn't play the file")
            }
        } finally {
            // The line is always closed when the player stops; the spool is closed only after
            // dispose.
            eq.close()
            out.close()
            synchronized(lock) {
                if (disposed) release() else finished = true
            }
        }
    }

    /**
     * Asks for signed little-endian PCM at the stream's rate and channels; info is set first
     * because applyVolume does nothing while it is null.
     */
    private fun open(si: StreamInfo) {
        if (si.bitsPerSample != 16 && si.bitsPerSample != 24) {
            throw IOException("${si.bitsPerSample}-bit FLAC isn't supported")
        }
        info = si
        val opened =
            out.open(AudioFormat(si.sampleRate.toFloat(), si.bitsPerSample, si.channels, true, false))
        output = opened
        applyVolume()
        // dispose may have run while the line was opening; throwing ends run, whose finally closes
        // the line.
        if (disposed) throw IOException("closed")
        if (!paused) out.start()
    }

    /**
     * Decodes from sample from, drops frames wholly before the target and trims the first one
     * written; fixed is a seek target, while null means the target comes from startAtMs.
     */
    private fun play(decoder: FLACDecoder, si: StreamInfo, from: Long, fixed: Long?): Long? {
        // E.g. stereo 24-bit input gives inFrame 6, and outFrame 4 when the line opened at 16
        // bits.
        val inFrame = si.channels * si.bitsPerSample / 8
        val outFrame = si.channels * (output!!.sampleSizeInBits / 8)
        var sample = from
        var target = fixed ?: msToSample(startAtMs())
        var emitting = false
        var pcm: ByteData? = null
        var converted = ByteArray(0)
        // Frames written to the line since lineBase.
        var written = 0L
        while (!disposed) {
            seekRequest?.let {
                seekRequest = null
                out.flush()
                eq.close()
                return it
            }

            val frame = decoder.readNextFrame() ?: run {
                if (disposed) return null
                // A dropped download is not the end of the song.
                failed?.let { throw IOException("the file stopped arriving: $it") }
                // Lets queued audio finish before reporting the end.
                out.drain()
                if (!disposed) onEnd()
                return null
            }

            pcm = decoder.decodeFrame(frame, pcm)!!
            val frames = pcm.getLen() / inFrame

            // Until playback has started, re-read the start position so it is current.

            if (!emitting && fixed == null && !started) {
                target = msToSample(startAtMs())
            }

            // Frames before the target are decoded but not written.

            val end = sample + frames
            if (end <= target) {
                sample = end
                continue
            }

            // E.g. sample 8192, 4096 frames, target 10000: end 12288 passes the target, skip is
            // 1808 and, at 4 bytes per frame, writing starts at byte 7232 with 9152 bytes.
            val skip = (target - sample).coerceAtLeast(0L).toInt()
            if (!emitting) {
                emitting = true
                // Drop whatever was queued in the line before this point.

                out.flush()
                // Position is counted from here: runStart is the first sample written and lineBase
                // the line's position before it.
                runStart = sample + skip
                lineBase = out.framePosition
                written = 0
                pace = speed()
                // Clearing this makes positionMs report real progress again after a seek.
                seekingTo = null
            } else if (speed() != pace) {
                // Another speed goes on, with no gap, after what the line holds: its frames from there
                // stand for the new pace. The position holds still while the anchor moves there.
                seekingTo = positionMs()
                runStart += (written * pace).toLong()
                lineBase += written
                written = 0
                pace = speed()
                seekingTo = null
            }
            sample = end

            var bytes = pcm.getData()
            var off = skip * inFrame
            var len = (frames - skip) * inFrame
            // Samples are converted to 16 bits into a reused buffer holding two bytes per sample.
            if (outFrame != inFrame) {
                val n = (frames - skip) * si.channels
                if (converted.size < n * 2) converted = ByteArray(n * 2)
                to16(bytes, off, n, converted)
                // Without a gain control the volume is applied here too.
                if (softGain != 1.0) scale(converted, 16, softGain)
                bytes = converted
                off = 0
                len = n * 2
            } else if (softGain != 1.0) {
                // The line has no gain control, so the volume is applied to a copy here.
                bytes = bytes.copyOfRange(off, off + len)
                off = 0
                scale(bytes, si.bitsPerSample, softGain)
            }

            eq.apply(bytes, off, len, output!!.sampleSizeInBits, si.channels, si.sampleRate, pace)?.let {
                bytes = it; off = 0; len = it.size
            }
            if (!write(bytes, off, len)) {
                val asked = seekRequest
                seekRequest = null
                out.flush()
                eq.close()
                return asked // null only when disposing
            }
            written += len / outFrame

            // onStarted fires once, after the first bytes are written; from then on startAtMs is
            // no longer re-read.
            if (!started) {
                started = true
                onStarted()
            }
        }
        return null
    }

    /** Writes to the line, waiting while paused; false when disposed or a seek is requested. */
    private fun write(bytes: ByteArray, off: Int, len: Int): Boolean {
        var at = off
        var left = len
        while (left > 0) {
            if (disposed || seekRequest != null) return false
            if (paused) {
                // Waits until play, seek or dispose changes the state, checking at least every 200
                // ms.
                synchronized(lock) { while (paused && !disposed && seekRequest == null) lock.wait(200) }
                continue
            }
            // The line may accept fewer bytes than offered, so the loop continues with the rest.
            val n = out.write(bytes, at, left)
            at += n
            left -= n
        }
        return true
    }

    /**
     * E.g. 1500 ms at 44100 Hz gives 66150; negative times count as 0, and before STREAMINFO every
     * time maps to 0.
     */
    private fun msToSample(ms: Long): Long =
        if (info == null) 0 else ms.coerceAtLeast(0) * info!!.sampleRate / 1000

    override fun play() {
        paused = false
        // Before STREAMINFO the line isn't open; open starts it later because paused is now false.
        if (info != null) out.start()
        synchronized(lock) { lock.notifyAll() }
    }

    override fun pause() {
        paused = true
        out.stop()
    }

    /**
     * E.g. 30000 ms at 48000 Hz requests sample 1440000; seekingTo keeps positionMs at the target
     * until play writes again.
     */
    override fun seek(ms: Long) {
        val info = this.info ?: return
        val to = ms.coerceIn(0, durationMs())
        seekingTo = to
        seekRequest = to * info.sampleRate / 1000
        out.flush()
        // Wakes a write waiting on pause so it sees the request.
        synchronized(lock) { lock.notifyAll() }
    }

    override fun positionMs(): Long {
        val info = info ?: return startAtMs()
        if (!started) return startAtMs()
        seekingTo?.let { return it }
        // E.g. at 44100 Hz, runStart 441000 plus 44100 frames since lineBase is 485100 frames,
        // 11000 ms; at 2× those 44100 frames stand for 88200 of the song's.
        val frames = runStart + ((out.framePosition - lineBase) * pace).toLong()
        return frames * 1000 / info.sampleRate
    }

    override fun durationMs(): Long {
        val info = info ?: return 0
        // E.g. 10584000 samples at 44100 Hz is 240000 ms; with totalSamples 0 this is 0 and every
        // seek clamps to 0.
        return (info.totalSamples.toLong()) * 1000 / info.sampleRate
    }

    override fun setVolume(v: Double) {
        volume = v.coerceIn(0.0, 1.0)
        applyVolume()
    }

    private fun applyVolume() {
        if (info == null) return
        // Zero volume maps to -80 dB on the line; without a gain control the volume is applied
        // in software instead.
        val db = if (volume <= 0.0) -80f else (20 * log10(volume)).toFloat()
        // When setGainDb returns false, play scales samples by the volume instead.
        softGain = if (out.setGainDb(db)) 1.0 else volume
    }

    override fun dispose() {
        // Does not wait for the threads: closing the input unblocks the download's read, the
        // notify wakes waiting readers and writers, and the player thread closes the line and
        // spool as it exits, or here if it has already exited.
        disposed = true
        out.stop()
        out.flush()
        runCatching { input?.close() }
        synchronized(lock) {
            lock.notifyAll()
            if (finished) release()
        }
        download.interrupt()
    }

    private fun release() {
        spool.close()
        file.delete()
    }

    companion object {
        /**
         * Scales signed little-endian samples in place with clamping, e.g. 16-bit 20000 at gain
         * 0.5 becomes 10000; the top byte is unmasked so it carries the sign.
         */
        fun scale(b: ByteArray, bits: Int, gain: Double) {
            if (bits == 16) {
                var i = 0
                while (i < b.size - 1) {
                    val v = (((b[i].toInt() and 0xFF) or (b[i + 1].toInt() shl 8)) * gain)
                        .roundToInt().coerceIn(-32768, 32767)
                    b[i] = v.toByte()
                    b[i + 1] = (v shr 8).toByte()
                    i += 2
                }
            } else {
                var i = 0
                while (i < b.size - 2) {
                    val v = (((b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8) or (b[i + 2].toInt() shl 16)) * gain)
                        .roundToInt().coerceIn(-8388608, 8388607)
                    b[i] = v.toByte()
                    b[i + 1] = (v shr 8).toByte()
                    b[i + 2] = (v shr 16).toByte()
                    i += 3
                }
            }
        }

        /** Converts 24-bit little-endian samples to 16-bit with triangular dither. */
        fun to16(src: ByteArray, off: Int, count: Int, dst: ByteArray) {
            val random = ThreadLocalRandom.current()
            for (i in 0 until count) {
                val p = off + i * 3
                // The top byte is shifted without masking so the 24-bit value keeps its sign.
                val v = (src[p].toInt() and 0xFF) or
                        ((src[p + 1].toInt() and 0xFF) shl 8) or
                        (src[p + 2].toInt() shl 16)
                // The difference of two uniform values in 0..255 gives dither from -255 to 255,
                // most often near 0.
                val dither = random.nextInt(256) - random.nextInt(256)
                // Dividing by 256 drops the low 8 bits, e.g. 25600 with zero dither becomes 100.
                val s = (((v + dither)) / 256.0).roundToInt().coerceIn(-32768, 32767)
                dst[i * 2] = s.toByte()
                dst[i * 2 + 1] = (s shr 8).toByte()
            }
        }
    }
}
