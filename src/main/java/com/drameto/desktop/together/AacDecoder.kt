/*
 * Turns AAC access units from one stream into 16-bit mono PCM using FFmpeg. The constructor takes
 * the stream's AudioSpecificConfig, opens the decoder and allocates one packet and one frame.
 * Every decode call reuses that packet and frame. close frees all three native objects, so the
 * instance must not be used after it.
 */
package com.drameto.desktop.together

import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avcodec.AVPacket
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avcodec.*
import org.bytedeco.ffmpeg.global.avutil.*
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.FloatPointer

/**
 * Decodes AAC-LC to 16-bit mono PCM at 16 kHz via FFmpeg's avcodec.
 * One instance decodes one stream.
 */
internal class AacDecoder(cfg: ByteArray) : AutoCloseable {

    private val ctx: AVCodecContext
    private val frame: AVFrame = av_frame_alloc()
    private val packet: AVPacket = av_packet_alloc()

    init {
        val codec = avcodec_find_decoder(AV_CODEC_ID_AAC) ?: error("No AAC decoder")
        ctx = avcodec_alloc_context3(codec)
        // Pass the AudioSpecificConfig as zero-padded extradata.
        val extra = BytePointer(av_mallocz((cfg.size + 64).toLong()))
        extra.position(0).put(*cfg.copyOf())
        ctx.extradata(extra)
        ctx.extradata_size(cfg.size)
        ctx.sample_rate(VOICE_RATE)
        av_channel_layout_default(ctx.ch_layout(), 1)
        // When opening fails, the native objects are freed here because close will never be
        // reached on an object that was never built.
        if (avcodec_open2(ctx, codec, null as AVDictionary?) < 0) {
            avcodec_free_context(ctx)
            av_frame_free(frame)
            av_packet_free(packet)
            error("AAC decoder didn't open")
        }
    }

    /** One AAC access unit → PCM16 mono samples. */
    fun decode(aac: ByteArray): ShortArray {
        // A failed allocation or a rejected packet gives an empty array, not an exception, so one
        // bad unit only drops its own audio.
        if (av_new_packet(packet, aac.size) < 0) return ShortArray(0)
        packet.data().position(0).put(*aac.copyOf())
        val sent = avcodec_send_packet(ctx, packet)
        // The send takes its own reference to the data, so the packet can be released straight
        // away and reused on the next call.
        av_packet_unref(packet)
        if (sent < 0) return ShortArray(0)

        val out = ArrayList<Short>()
        // One packet can yield zero or more frames, and the loop drains all of them until receive
        // reports that more input is needed.
        while (avcodec_receive_frame(ctx, frame) >= 0) {
            val n = frame.nb_samples()
            val floats = FloatArray(n)
            // Only plane 0 is read, which holds every sample of a mono float frame.
            FloatPointer(frame.data(0)).get(floats, 0, n)
            // Each sample is clamped first, then scaled; for example 0.5 becomes 16383 and 1.3
            // becomes 32767.
            for (f in floats) out.add((f.coerceIn(-1f, 1f) * 32767f).toInt().toShort())
            av_frame_unref(frame)
        }
        return out.toShortArray()
    }

    override fun close() {
        av_packet_free(packet)
        av_frame_free(frame)
        avcodec_free_context(ctx)
    }
}
