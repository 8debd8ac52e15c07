package com.drameto.desktop

import com.drameto.data.model.Song
import com.drameto.desktop.local.DesktopLocalMusic
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameRecorder

/** Test audio: tones written to a temp folder and found there as local music, and the stand-in
 *  sound card's output file. */
internal object Tones {
    const val RATE = 44_100

    val dir: File by lazy { Files.createTempDirectory("klang-tones").toFile().also { it.deleteOnExit() } }

    /** What the stand-in sound card writes (stubs/sound); the clock runs 4× so tests stay short. */
    val out: File by lazy {
        File(dir, "out/sound.wav").also {
            System.setProperty("klang.sound.out", it.path)
            System.setProperty("klang.sound.speed", "4")
        }
    }

    private fun samples(seconds: Double, hz: Double): ShortArray {
        val n = (seconds * RATE).toInt()
        return ShortArray(n * 2) { i -> (sin(2 * PI * hz * (i / 2) / RATE) * 12_000).toInt().toShort() }
    }

    /** A stereo 16-bit WAV tone. */
    fun wav(name: String, seconds: Double, hz: Double = 440.0): File {
        val pcm = samples(seconds, hz)
        val b = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(RATE).putInt(RATE * 4)
            .putShort(4).putShort(16)
        b.put("data".toByteArray()).putInt(pcm.size * 2)
        pcm.forEach { b.putShort(it) }
        return File(dir, "music/$name.wav").also { it.parentFile.mkdirs(); it.writeBytes(b.array()) }
    }

    /** A stereo 16-bit FLAC tone, written by FFmpeg; its header gives [says] seconds (more: a file whose end is missing). */
    fun flac(name: String, seconds: Double, hz: Double = 440.0, says: Double = seconds): File {
        val f = File(dir, "music/$name.flac").also { it.parentFile.mkdirs() }
        FFmpegFrameRecorder(f, 2).apply {
            format = "flac"
            audioCodec = avcodec.AV_CODEC_ID_FLAC
            sampleRate = RATE
            sampleFormat = avutil.AV_SAMPLE_FMT_S16
            start()
            recordSamples(RATE, 2, ShortBuffer.wrap(samples(seconds, hz)))
            stop()
            release()
        }
        // STREAMINFO's total samples: the low 36 bits of the 8 bytes at 18.
        if (says != seconds) RandomAccessFile(f, "rw").use {
            it.seek(18)
            val v = it.readLong()
            it.seek(18)
            it.writeLong(v and 0xFFFFFFFFFL.inv() or (says * RATE).toLong())
        }
        return f
    }

    /** The files as local songs, in the order given (found through the local library). */
    fun songs(vararg files: File): List<Song> {
        check(out.path.isNotEmpty())
        val tracks = DesktopLocalMusic.scan(listOf(File(dir, "music")))
        return files.map { f -> tracks.first { it.path == f.absolutePath }.toSong() }
    }

    /** Waits up to [ms] for [ok]: long enough for a busy machine. */
    fun waitFor(ms: Long = 30_000, ok: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            if (ok()) return true
            Thread.sleep(20)
        }
        return ok()
    }

    /** The file the sound card wrote last: [out], or a numbered one while another line was open. */
    fun newest(): File = out.parentFile.listFiles { f -> f.name.startsWith(out.name.removeSuffix(".wav")) }
        ?.maxByOrNull { it.lastModified() } ?: out

    /** The largest sample among the last [frames] frames the sound card received. */
    fun lastPeak(file: File = newest(), frames: Int = 2_000): Int {
        val bytes = file.readBytes()
        val from = maxOf(44, bytes.size - frames * 4)
        var peak = 0
        var i = from
        while (i + 1 < bytes.size) {
            val v = (bytes[i].toInt() and 0xFF) or (bytes[i + 1].toInt() shl 8)
            peak = maxOf(peak, kotlin.math.abs(v.toShort().toInt()))
            i += 2
        }
        return peak
    }
}
