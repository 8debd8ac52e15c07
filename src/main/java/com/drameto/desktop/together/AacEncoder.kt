/*
 * Encodes 16 kHz mono PCM16 into raw AAC packets using FFmpeg. Setup opens the encoder with global
 * headers, takes the AudioSpecificConfig into cfg for the receiver's decoder, and allocates one
 * reusable planar-float frame. Each encode call fills that frame, stamps it and drains every
 * finished packet. flush ends the stream, and close frees the native objects.
 */
package com.drameto.desktop.together

import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avcodec.AVPacket
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avcodec.*
import org.bytedeco.ffmpeg.global.avutil.*
import org.bytedeco.javacpp.FloatPointer

/**
 * AAC-LC encoder via FFmpeg's avcodec. 16 kHz mono, FLTP input.
 */
internal class AacEncoder : AutoCloseable {

    private val ctx: AVCodecContext
    private val frame: AVFrame
    private val packet: AVPacket
    /**
     * Presentation timestamp in samples, counted up by one full frame for each encode call.
     */
    private var pts = 0L

    /** AudioSpecificConfig taken from the encoder's extradata. */
    val cfg: ByteArray

    init {
        packet = av_packet_alloc()
        val codec = avcodec_find_encoder(AV_CODEC_ID_AAC) ?: error("No AAC encoder")
        ctx = avcodec_alloc_context3(codec)
        ctx.sample_rate(VOICE_RATE)
        ctx.sample_fmt(AV_SAMPLE_FMT_FLTP)
        ctx.bit_rate(VOICE_BITRATE.toLong())
        av_channel_layout_default(ctx.ch_layout(), 1)
        // Global headers → cfg lands in extradata (no per-packet ADTS needed).
        ctx.flags(ctx.flags() or AV_CODEC_FLAG_GLOBAL_HEADER)
        check(avcodec_open2(ctx, codec, null as AVDictionary?) >= 0) { "AAC encoder didn't open" }

        val extra = ByteArray(ctx.extradata_size()).also { ctx.extradata().position(0).get(it) }
        // For AAC-LC (object type 2) keep only the 2-byte AudioSpecificConfig.
        cfg = if (extra.size > 2 && (extra[0].toInt() and 0xFF).ushr(3) == 2) extra.copyOf(2) else extra

        frame = av_frame_alloc()
        frame.nb_samples(VOICE_FRAME)
        frame.format(AV_SAMPLE_FMT_FLTP)
        frame.sample_rate(VOICE_RATE)
        av_channel_layout_copy(frame.ch_layout(), ctx.ch_layout())
        // Allocates the sample buffer that matches the format, sample count and layout set on the
        // lines above.
        check(av_frame_get_buffer(frame, 0) >= 0) { "Check failed." }
    }

    /** Feed one frame of PCM16 mono (≤1024 samples); returns the AAC packets produced. */
    fun encode(pcm: ShortArray): List<ByteArray> {
        // The encoder may still hold a reference to the previous buffer, so the frame is made
        // writable before it is overwritten.
        av_frame_make_writable(frame)
        // The input is padded with zeros or cut to exactly one frame; for example 512 samples
        // leave the last 512 slots silent. Samples are scaled so that -32768 becomes -1.0.
        val floats = FloatArray(VOICE_FRAME) { i -> if (i < pcm.size) pcm[i] / 32768f else 0f }
        FloatPointer(frame.data(0)).put(floats, 0, VOICE_FRAME)
        frame.pts(pts); pts += VOICE_FRAME
        avcodec_send_frame(ctx, frame)
        return drain()
    }

    /** Flush the encoder (end of stream). */
    fun flush(): List<ByteArray> {
        // A null frame signals end of stream, so the packets still buffered inside the encoder
        // come out.
        avcodec_send_frame(ctx, null)
        return drain()
    }

    private fun drain(): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        // Each packet's bytes are copied out before the packet is unreferenced and reused on the
        // next pass.
        while (avcodec_receive_packet(ctx, packet) >= 0) {
            out.add(ByteArray(packet.size()).also { packet.data().position(0).get(it) })
            av_packet_unref(packet)
        }
        return out
    }

    override fun close() {
        av_packet_free(packet)
        av_frame_free(frame)
        avcodec_free_context(ctx)
    }
}
