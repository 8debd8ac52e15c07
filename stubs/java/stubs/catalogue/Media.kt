/*
 * Stand-in for YouTube's media servers (googlevideo.com stream urls and ytimg/lh3 artwork) behind
 * the catalogue stand-in: each song's audio is a short sine tone (a [Track.whole] one's runs its full
 * length) encoded on first request with FFmpeg (through JavaCV) into the containers the app picks
 * (AAC in MP4, Opus in WebM) and, for pictures, H.264 in MP4; artwork is a plain one-colour PNG per id.
 */
package stubs.catalogue

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.Frame

/** The media files the stand-in serves, made on first use and kept in memory. */
object Media {
    /** One kind of file: its mime type (as the player answer states it) and container. */
    enum class Format(val itag: Int, val mime: String, val format: String, val kbps: Int) {
        AAC(140, "audio/mp4; codecs=\"mp4a.40.2\"", "mp4", 128),
        OPUS(251, "audio/webm; codecs=\"opus\"", "webm", 128),
        VIDEO(134, "video/mp4; codecs=\"avc1.4d401e\"", "mp4", 300),
        MUXED(18, "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"", "mp4", 400),
        /** The podcast videos' second quality (480p), so the app has a choice to offer. */
        VIDEO_HI(135, "video/mp4; codecs=\"avc1.4d401f\"", "mp4", 600),
    }

    /** Seconds of tone per file: enough to decode and seek in, small enough to keep in memory. */
    const val SECONDS = 4
    const val WIDTH = 426
    const val HEIGHT = 240

    /** The length of [track]'s files: the short tone, or a whole one's full length. */
    fun seconds(track: Track) = if (track.whole) track.seconds else SECONDS

    /** From this many seconds (the concert video) a file is sound at telephone rate (and Opus at its quickest), so it is made in half a minute. */
    const val LONG = 600

    /** A file's sample rate. */
    fun rate(format: Format, seconds: Int) = if (seconds >= LONG) 8_000 else if (format == Format.OPUS) 48_000 else 44_100

    /** A picture format's width and height. */
    fun size(format: Format): Pair<Int, Int> = if (format == Format.VIDEO_HI) 854 to 480 else WIDTH to HEIGHT

    private val made = ConcurrentHashMap<String, ByteArray>()

    fun bytes(track: Track, format: Format): ByteArray =
        made.computeIfAbsent("${track.id}/$format/${seconds(track)}") { encode(track.tone, format, seconds(track)) }

    private fun encode(tone: Double, format: Format, seconds: Int): ByteArray {
        val out = File.createTempFile("klang-stub-", "." + format.format)
        try {
            val video = format == Format.VIDEO || format == Format.MUXED || format == Format.VIDEO_HI
            val (WIDTH, HEIGHT) = size(format)
            val audio = format != Format.VIDEO
            val rate = rate(format, seconds)
            // A whole-length file gets one frame a second and FFmpeg's quick AAC search, so it is made in seconds.
            val fps = if (seconds > SECONDS) 1 else 10
            FFmpegFrameRecorder(out, if (video) WIDTH else 0, if (video) HEIGHT else 0, if (audio) 2 else 0).apply {
                this.format = format.format
                if (audio) {
                    sampleRate = rate
                    audioCodec = if (format == Format.OPUS) avcodec.AV_CODEC_ID_OPUS else avcodec.AV_CODEC_ID_AAC
                    audioBitrate = format.kbps * 1000
                    if (format == Format.OPUS) audioCodecName = "libopus"
                    else if (fps == 1) setAudioOption("aac_coder", "fast")
                    if (seconds >= LONG) setAudioOption("compression_level", "0")
                }
                if (video) {
                    videoCodecName = "libopenh264"
                    frameRate = fps.toDouble()
                    pixelFormat = avutil.AV_PIX_FMT_YUV420P
                    videoBitrate = 200_000
                    gopSize = 10
                }
                start()
                if (video) {
                    val frame = Frame(WIDTH, HEIGHT, Frame.DEPTH_UBYTE, 3)
                    val data = frame.image[0] as ByteBuffer
                    val rgb = colourOf(tone.toString())
                    for (i in 0 until seconds * fps) {
                        data.clear()
                        // A bar sweeps across the picture so the frames differ.
                        val bar = i * WIDTH / (seconds * fps)
                        for (y in 0 until HEIGHT) for (x in 0 until WIDTH) {
                            // Each row starts at the frame's stride, which pads it past its width (426 × 3 bytes).
                            if (x == 0) data.position(y * frame.imageStride)
                            val on = x in bar until bar + 20
                            data.put((if (on) 255 else rgb.blue).toByte())
                            data.put((if (on) 255 else rgb.green).toByte())
                            data.put((if (on) 255 else rgb.red).toByte())
                        }
                        data.flip()
                        record(frame, avutil.AV_PIX_FMT_BGR24)
                    }
                }
                if (audio) {
                    val samples = ShortArray(rate * seconds * 2)
                    for (i in 0 until rate * seconds) {
                        val v = (Math.sin(2 * Math.PI * tone * i / rate) * 8000).toInt().toShort()
                        samples[2 * i] = v
                        samples[2 * i + 1] = v
                    }
                    recordSamples(rate, 2, ShortBuffer.wrap(samples))
                }
                stop()
                release()
            }
            if (format == Format.OPUS) return restated(out)
            return out.readBytes()
        } finally {
            out.delete()
        }
    }

    /** The recorder's WebM states about 0.94 s more than its Opus holds; copied packet by packet into
     *  a new file, it states its real length, as YouTube's streams do. */
    private fun restated(file: File): ByteArray {
        val copy = File(file.path + ".webm")
        try {
            FFmpegFrameGrabber(file).use { g ->
                g.start()
                FFmpegFrameRecorder(copy, 0, 0, 2).use { r ->
                    r.format = Format.OPUS.format
                    r.start(g.formatContext)
                    while (true) r.recordPacket(g.grabPacket() ?: break)
                    r.stop()
                }
            }
            return copy.readBytes()
        } finally {
            copy.delete()
        }
    }

    /** A plain square PNG in the id's colour. */
    fun art(key: String, size: Int): ByteArray {
        val px = size.coerceIn(16, 1200)
        val image = BufferedImage(px, px, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = colourOf(key)
        g.fillRect(0, 0, px, px)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** A readable mid-tone colour picked from the key. */
    fun colourOf(key: String): Color = Color.getHSBColor((key.hashCode().mod(360)) / 360f, 0.55f, 0.75f)
}
