/*
 * Fixed voice parameters shared by the encoder, the decoder and audio capture, along with timing
 * and config helpers.
 */
package com.drameto.desktop.together

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

/** Voice stream parameters: AAC-LC, 16 kHz mono. */
internal const val VOICE_RATE = 16_000
internal const val VOICE_BITRATE = 24_000   // bps
internal const val VOICE_FRAME = 1024       // samples per AAC-LC frame (64 ms)

/**
 * The product is computed in Long; for example 10 frames give 10 × 1024 × 1000 / 16000 = 640 ms.
 */
internal fun voiceFramesMs(frames: Int) = frames * VOICE_FRAME * 1000L / VOICE_RATE

/** The exact AudioSpecificConfig our encoder emits — 0x14 0x08 (AAC-LC, 16 kHz,
 *  mono). */
internal fun isVoiceConfig(cfg: ByteArray) =
    cfg.size == 2 && cfg[0] == 0x14.toByte() && cfg[1] == 0x08.toByte()

/** Opens a 16-bit mono PCM capture line at [VOICE_RATE]. */
internal val defaultMicrophone: () -> TargetDataLine = {
    val format = AudioFormat(VOICE_RATE.toFloat(), 16, 1, true, false)
    val line = AudioSystem.getLine(DataLine.Info(TargetDataLine::class.java, format)) as TargetDataLine
    line.open(format, VOICE_FRAME * 2 * 8)
    line
}
