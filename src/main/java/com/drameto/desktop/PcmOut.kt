/*
 * Audio sink contract: open negotiates an AudioFormat, write pushes bytes, plus transport,
 * position and gain.
 */
package com.drameto.desktop

import javax.sound.sampled.AudioFormat

// PCM audio output sink.
interface PcmOut {
    fun open(format: AudioFormat): AudioFormat
    fun write(bytes: ByteArray, off: Int, len: Int): Int
    fun start(); fun stop(); fun flush(); fun drain(); fun close()
    val framePosition: Long
    fun setGainDb(db: Float): Boolean
}
