/*
 * Captures 16-bit PCM from a microphone line on a daemon thread, encodes every 1024-sample frame,
 * and hands the encoded frames to onPiece in batches. start launches record, while stop only
 * clears running, so the loop drains the encoder and sends a final eos piece before the thread
 * releases the line and the encoder. With the gate on, one SpeechGate flag per input frame is
 * queued and matched in order to the encoded outputs. That flag decides whether a frame joins the
 * current spurt or the three-frame pre-roll.
 */
package com.drameto.desktop.together

import com.drameto.data.DebugLog
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread

/**
 * Mic capture on the JVM via javax.sound + [AacEncoder]. [record] delivers
 * up to 15 encoded frames per [onPiece] call; the first piece carries the
 * encoder config, the last one has eos=true (it may hold zero frames on a
 * clean stop).
 *
 * [gate] adds on-device presence detection with [SpeechGate] over the PCM
 * already read. A short pre-roll of up to 3 frames is prepended to each
 * spurt; each spurt's first piece carries the config and its last piece has
 * eos=true. [onSpeaking] fires at spurt edges only.
 *
 * [stop] ends the recording. [start] returns false instead of throwing when
 * the microphone or the encoder can't be opened.
 */
class DesktopVoiceRecorder(
    private val maxMs: Long,
    private val gate: Boolean = false,
    private val onSpeaking: (Boolean) -> Unit = {},
    internal val microphone: () -> TargetDataLine? = defaultMicrophone,
    private val onPiece: (extradata: ByteArray?, frames: List<ByteArray>, durationMs: Long, eos: Boolean) -> Unit
) {
    // Written by start, stop and the worker thread, so it is volatile; the read loop polls it once
    // per frame.
    @Volatile private var running = false
    /** True while recording and not yet finished — false after [stop]. */
    val isRecording: Boolean get() = running
    internal var worker: Thread? = null
        private set
    /** When set, gated frames count as silence. */
    @Volatile var muted = false

    /** Opens the mic and the encoder, then starts the recording thread.
     *  False if either is unavailable (recorder stays idle). */
    fun start(): Boolean {
        // A second start while recording is refused rather than opening another line.
        if (running) return false
        val line = runCatching { microphone() }.getOrNull() ?: return false
        val aac = runCatching { AacEncoder() }.getOrNull()
        if (aac == null) {
            // Releases the line so a failed encoder does not leave the microphone held.
            line.close()
            return false
        }
        running = true
        line.start()
        worker = thread(name = "voice-record", isDaemon = true) {
            try {
                record(line, aac)
            } catch (e: Exception) {
                DebugLog.w("Voice", "Recording failed", e)
            } finally {
                // This runs whether record returns or throws; running is cleared last, so
                // isRecording stays true until the resources are released.
                runCatching { line.stop() }
                line.close()
                aac.close()
                running = false
            }
        }
        return true
    }

    /** Stops the read loop; the thread flushes the encoder and exits. */
    fun stop() { running = false }

    private fun record(line: TargetDataLine, aac: AacEncoder) {
        val cfg = aac.cfg
        val pcmBytes = ByteArray(2048)  // 1024 samples, 16-bit LE
        val flushAt = 15
        var cfgSent = false
        var batch = mutableListOf<ByteArray>()
        var recorded = 0
        var framesIn = 0

        // Presence gate state.
        val gateState = if (gate) SpeechGate() else null
        val hang = ArrayDeque<Boolean>()        // per-frame voiced flags
        val preroll = ArrayDeque<ByteArray>()   // last frames before a spurt
        var inSpurt = false
        var spurtCfg = false
        var spurtSent = 0                       // frames delivered this spurt

        // Every read frame is encoded; the gate only decides which encoded
        // frames are delivered.
        while (true) {
            // stop becomes true from stop(), from a short read, or from the maxMs cap; that pass
            // drains the encoder instead of reading.
            val stop = !running || voiceFramesMs(framesIn) >= maxMs
            val encoded = if (stop) aac.flush()
            else {
                var got = 0
                while (got < pcmBytes.size) {
                    val n = line.read(pcmBytes, got, pcmBytes.size - got)
                    if (n <= 0) break
                    got += n
                }
                // A short or failed read ends recording: clearing running makes the next pass take
                // the flush branch.
                if (got < pcmBytes.size) { running = false; continue }
                // Little-endian pairs: bytes 0x34 then 0x12 give sample 0x1234; masking the low
                // byte keeps its sign from spreading into the high byte.
                val shorts = ShortArray(1024) {
                    ((pcmBytes[it * 2 + 1].toInt() shl 8) or (pcmBytes[it * 2].toInt() and 0xFF)).toShort()
                }
                framesIn++
                gateState?.let { hang.addLast(it.next(SpeechGate.rms(shorts)) && !muted) }
                aac.encode(shorts)
            }

            // On the final pass with nothing left in the encoder, a single null entry still
            // produces one eos piece, possibly with zero frames.
            var outputs: List<ByteArray?> = if (encoded.isNotEmpty()) encoded
                else if (stop) listOf(null) else emptyList()
            for (fi in outputs.indices) {
                val f = outputs[fi]
                val eos = stop && fi == outputs.lastIndex
                if (gateState != null) {
                    // Frames without a flag of their own keep the current spurt state.
                    val frameVoiced = f != null && (hang.removeFirstOrNull() ?: inSpurt)
                    if (frameVoiced) {
                        if (!inSpurt) {
                            inSpurt = true; spurtCfg = false
                            // Pre-roll frames open the new batch and count toward spurtSent, so
                            // the spurt duration includes them.
                            batch = preroll.toMutableList(); preroll.clear()
                            spurtSent = batch.size
                            onSpeaking(true)
                        }
                        batch.add(f); spurtSent++
                    } else if (f != null) {
                        preroll.addLast(f)
                        while (preroll.size > 3) preroll.removeFirst()
                    }
                    // A spurt ends on the first unvoiced frame or at end of stream.
                    val spurtEnd = inSpurt && (!frameVoiced || eos)
                    if (inSpurt && (batch.size >= flushAt || spurtEnd)) {
                        onPiece(if (spurtCfg) null else cfg, batch,
                            voiceFramesMs(spurtSent), spurtEnd)
                        spurtCfg = true
                        batch = mutableListOf()
                    }
                    if (spurtEnd) { inSpurt = false; onSpeaking(false) }
                    continue
                }
                if (f != null) { batch.add(f); recorded++ }
                if (batch.size >= flushAt || eos) {
                    onPiece(
                        if (cfgSent) null else cfg,
                        batch, voiceFramesMs(recorded), eos
                    )
                    cfgSent = true
                    batch = mutableListOf()
                }
            }
            if (stop) break
        }
    }
}
