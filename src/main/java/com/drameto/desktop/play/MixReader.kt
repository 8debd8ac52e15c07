/*
 * Decodes a window of a track's audio through FFmpeg on the IO dispatcher and reduces it to
 * per-hop energy in three bands, plus a decimated mono signal for chroma. The shared analysis
 * turns that into an Ending or an Opening. ending reads the tail up to the given duration and
 * opening reads the head. Both go through decode and cache their result, null included, in small
 * access-ordered maps, so repeat calls skip decoding. decode owns the grabber for the whole read
 * and stops and releases it in its finally block.
 */
package com.drameto.desktop.play

import com.drameto.desktop.Ffmpeg
import com.drameto.desktop.Relay
import com.drameto.desktop.redact
import com.drameto.desktop.redactAddress
import com.drameto.playback.mix.Ending
import com.drameto.playback.mix.Features
import com.drameto.playback.mix.Opening
import com.drameto.playback.mix.analyzeEnding
import com.drameto.playback.mix.analyzeOpening
import java.nio.FloatBuffer
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FrameGrabber

/**
 * Reads a track's opening and ending through FFmpeg and runs the shared mix
 * analysis on them, caching the results.
 */
internal object MixReader {

    /**
     * Analyses the last [ENDING_SPAN_MS] of the track. Results, misses included,
     * are cached per address and duration.
     */
    suspend fun ending(address: String, durationMs: Long): Ending? {
        // The duration is part of the key because it fixes the window, so the same address with a
        // different duration is analysed again.
        val key = "$address@$durationMs"
        // A containment check rather than a null test, so a cached miss (null value) is returned
        // without decoding again.
        if (key in endings) return endings[key]
        // For example, durationMs 200000 gives from 155000, and a 30000 ms track gives from 0, so
        // the whole track is read.
        val from = max(0L, durationMs - ENDING_SPAN_MS)
        val decoded = decode(address, from, durationMs)
        val ending = decoded?.let { analyzeEnding(it.features, durationMs, it.chroma) }
        // A null from a failed or short decode is stored too, while a cancellation propagates
        // before this line and leaves nothing cached.
        return ending.also { endings[key] = it }
    }

    /** How much of the track's tail the ending is read from. */
    private const val ENDING_SPAN_MS = 45_000L

    /** How much of the track's head the opening is read from. */
    private const val OPENING_SPAN_MS = 30_000L

    /**
     * Capacity of each cache; inserting a ninth key evicts the least recently accessed one.
     */
    private const val KEEP = 8
    private val endings = lru<Ending?>()
    private val openings = lru<Opening?>()

    /** A synchronized, access-ordered LRU map holding at most [KEEP] entries. */
    private fun <V> lru() = Collections.synchronizedMap(object : LinkedHashMap<String, V>(KEEP, 0.75f, true) {
        // Runs after each put; returning true once size passes KEEP drops the eldest entry, which
        // in access order is the least recently read or written.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>?) = size > KEEP
    })

    /**
     * Analyses the first [OPENING_SPAN_MS] of the track. Results, misses included,
     * are cached per address.
     */
    suspend fun opening(address: String): Opening? {
        // Keyed by address alone, since the opening window does not depend on duration.
        if (address in openings) return openings[address]
        val probed = decode(address, 0, OPENING_SPAN_MS)
        val opened = probed?.let { analyzeOpening(it.features, it.chroma) }
        return opened.also { openings[address] = it }
    }

    /** Length of one energy hop. */
    private const val HOP_MS = 10.0

    /** Corner frequency of the low-pass filter feeding the low band. */
    private const val LOW_HZ = 150.0

    /** Approximate rate the signal is decimated to for chroma. */
    private const val KEY_RATE = 11_025.0

    /** Upper bound on the number of hops a decode must yield to count. */
    private const val MIN_HOPS = 300
    /**
     * Per-hop band energies with their timing, plus the optional chroma result.
     */
    private class Decoded(val features: Features, val chroma: FloatArray?)

    /**
     * Decodes [fromMs]..[toMs] of the stream as mono floats and collects per-hop
     * energy in the full, low and voice bands, plus a decimated signal for chroma.
     * Returns null when FFmpeg is unavailable, the read fails, or too little audio
     * was decoded.
     */
    private suspend fun decode(address: String, fromMs: Long, toMs: Long): Decoded? = withContext(Dispatchers.IO) {
        /**
         * Returns before any grabber is created, so nothing needs releasing on this path.
         */
        if (!Ffmpeg.available) return@withContext null
        var grabber: FFmpegFrameGrabber? = null
        try {
            // The grabber is stored in the outer var before start, so the finally block can still
            // release it if start throws.
            val g = FFmpegFrameGrabber(Relay.input(address)).also { grabber = it }.apply {
                setSampleMode(FrameGrabber.SampleMode.FLOAT)
                audioChannels = 1
                // Lets the input reconnect if the stream drops.
                setOption("reconnect", "1")
            }
            g.start()
            // Falls back to 48000 when the stream reports no sample rate, so the hop and filter
            // maths below never divide by zero.
            val rate = g.sampleRate.takeIf { it > 0 } ?: 48_000
            // The seek is in microseconds, and samples that land before fromUs are still dropped
            // in the loop.
            if (fromMs > 0) g.setAudioTimestamp(fromMs * 1000)

            // At 44100 Hz this is round(441.0) = 441 samples, giving hops of exactly 10 ms.
            val hop = max(1, (rate * HOP_MS / 1000).roundToInt())
            // Coefficient of a one-pole low-pass at LOW_HZ, applied twice below.
            val alpha = (1 - exp(-2 * PI * LOW_HZ / rate)).toFloat()
            // 44100 / 11025 rounds to 4, and 48000 / 11025 = 4.35 also rounds to 4, giving a
            // chroma rate of 12000.
            val decimate = max(1, (rate / KEY_RATE).roundToInt())
            val voice = com.drameto.playback.mix.VoiceBand(rate)
            val slow = Floats()
            var slowSum = 0f; var slowCount = 0

            val energy = Floats(); val low = Floats(); val mid = Floats()
            // Both filter stages start from zero state, so the first few low-band hops are
            // slightly damped.
            var lp1 = 0f; var lp2 = 0f
            var inHop = 0; var sumSq = 0.0; var lowSq = 0.0; var midSq = 0.0
            var firstUs = -1L
            val fromUs = fromMs * 1000
            val toUs = toMs * 1000
            val clockStart = System.currentTimeMillis()

            walk@ while (true) {
                // Throws CancellationException, which the catch below rethrows rather than
                // logging.
                coroutineContext.ensureActive()
                // When time runs out, the loop keeps what it has collected and falls through to
                // the hop-count check.
                if (System.currentTimeMillis() - clockStart > DECODE_LIMIT_MS) break
                val frame = g.grabSamples() ?: break
                // Frames that carry no float sample buffer are skipped.
                val buf = (frame.samples?.firstOrNull() as? FloatBuffer) ?: continue
                for (i in 0 until buf.remaining()) {
                    // Time of sample i inside the frame: frame timestamp plus i samples converted
                    // to microseconds.
                    val timeUs = frame.timestamp + i * 1_000_000L / rate
                    // Skip samples before the window; stop once past its end.
                    if (timeUs < fromUs) continue
                    if (timeUs > toUs) break@walk
                    if (firstUs < 0) firstUs = timeUs
                    // Reads by absolute index from the buffer's position, so the buffer's position
                    // is never moved.
                    val x = buf[buf.position() + i]
                    slowSum += x; slowCount++
                    if (slowCount >= decimate) { slow.add(slowSum / slowCount); slowSum = 0f; slowCount = 0 }
                    lp1 += alpha * (x - lp1)
                    lp2 += alpha * (lp1 - lp2)
                    sumSq += x * x
                    lowSq += lp2 * lp2
                    // Voice-band filtered copy of the same sample.
                    val v = voice.next(x)
                    midSq += v * v
                    inHop++
                    if (inHop >= hop) {
                        // Each band's value is the mean square over the hop; a partial hop left at
                        // the end is discarded.
                        energy.add((sumSq / inHop).toFloat())
                        low.add((lowSq / inHop).toFloat())
                        mid.add((midSq / inHop).toFloat())
                        inHop = 0; sumSq = 0.0; lowSq = 0.0; midSq = 0.0
                    }
                }
            }

            // Require enough hops for the window's length: at least 10, at most MIN_HOPS.
            if (energy.size < min(MIN_HOPS.toLong(), (toMs - fromMs) / 20).toInt().coerceAtLeast(10) || firstUs < 0) return@withContext null
            Decoded(
                Features.of(firstUs / 1000, hop * 1000.0 / rate, energy.toArray(), low.toArray(), mid.toArray()),
                // Chroma is optional; a failure leaves it null.
                runCatching { com.drameto.playback.mix.chroma(slow.raw(), slow.size, rate / decimate) }.getOrNull(),
            )
        } catch (e: CancellationException) {
            // Must come before the Exception catch, because CancellationException is itself an
            // Exception.
            throw e
        } catch (e: Exception) {
            System.err.println("Automix: couldn't read ${redactAddress(address)}: ${redact(e.message, address)}")
            null
        } finally {
            // Failures while stopping are swallowed, so cleanup cannot replace the returned value
            // or the exception in flight.
            runCatching { grabber?.stop(); grabber?.release() }
        }
    }

    /** A growable float buffer that doubles when full. */
    private class Floats {
        private var data = FloatArray(4_096)
        var size = 0
            private set
        fun add(v: Float) {
            // Doubles on demand, for example 4096 to 8192.
            if (size == data.size) data = data.copyOf(size * 2)
            data[size++] = v
        }
        /**
         * Returns a trimmed copy, so later adds do not affect it.
         */
        fun toArray(): FloatArray = data.copyOf(size)
        /** The live buffer, valid up to [size]. */
        fun raw(): FloatArray = data
    }

    /** Wall-clock limit for a single decode. */
    private const val DECODE_LIMIT_MS = 25_000L
}
