/*
 * Plays incoming voice clips: play() queues whole clips for one daemon worker that plays them in
 * turn, while talk() gives each streamed clip its own thread, fed as frames arrive. Both paths run
 * decode, which pulls frame batches from a job's queue, turns decoded samples into bytes and
 * writes them to a speaker line. byId tracks jobs by id so stop() can flag every pending or active
 * one, and a shared counter calls duck(true) when the first playback starts and duck(false) when
 * the last one ends.
 */
package com.drameto.desktop.together

import com.drameto.data.DebugLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread

/**
 * Desktop 播放對方傳來的語音：一般的一則排進佇列依序播放，串流中的一則各自立即播放。
 */
class DesktopVoicePlayer(
    /** 有聲音開始播時收到 true，全部播完時收到 false。 */
    private val duck: (Boolean) -> Unit = {},
    /** 取得已開好的喇叭輸出（16 kHz、16 bit、單聲道）。 */
    private val speaker: () -> SourceDataLine = {
        val format = AudioFormat(VOICE_RATE.toFloat(), 16, 1, true, false)
        (AudioSystem.getLine(DataLine.Info(SourceDataLine::class.java, format)) as SourceDataLine)
            .apply { open(format, 16384) }
    },
) {
    // decode checks stopped between frames; ended tells it that no more batches will be put into
    // pieces.
    private class Job(
        val id: String,
        val cfg: ByteArray,
        val pieces: LinkedBlockingQueue<List<ByteArray>> = LinkedBlockingQueue(),
        @Volatile var ended: Boolean = false,
        @Volatile var stopped: Boolean = false,
    )

    private val jobs = LinkedBlockingQueue<Job>()
    // Holds both queued and streaming jobs; talk looks up its running stream here, and each entry
    // is removed when its playback finishes.
    private val byId = ConcurrentHashMap<String, Job>()
    @Volatile private var current: Job? = null

    /** 正在播的那一則的 id，沒在播則 null。 */
    @Volatile var playing: String? = null
        private set

    /** 開始播某一則時以其 id 呼叫；佇列播完時以 null 呼叫。 */
    var onPlaying: (String?) -> Unit = {}

    init {
        thread(isDaemon = true, name = "voice-play") {
            while (true) {
                // Blocks until a job is queued; jobs stopped while waiting are dropped unplayed.
                val job = jobs.take()
                if (job.stopped) {
                    byId.remove(job.id)
                    continue
                }
                current = job
                playing = job.id
                onPlaying(job.id)
                runCatching { decode(job) }.onFailure { DebugLog.w("Voice", "Playback failed", it) }
                byId.remove(job.id)
                current = null
                // Cleared only when nothing else waits, so onPlaying(null) fires once after the
                // last clip and not between clips.
                if (jobs.isEmpty()) {
                    playing = null
                    onPlaying(null)
                }
            }
        }
    }

    /** 串流中的一則：第一次收到就另開執行緒邊收邊播，[done] 表示已收完。 */
    fun talk(id: String, cfg: ByteArray, frames: List<ByteArray>, done: Boolean) {
        // The first call for an id creates the job and starts its thread; later calls only append
        // frames.
        val job = byId.getOrPut(id) {
            Job(id, cfg).also { j ->
                thread(isDaemon = true, name = "voice-talk") {
                    runCatching { decode(j) }.onFailure { DebugLog.w("Voice", "Talk playback failed", it) }
                    byId.remove(j.id)
                }
            }
        }
        job.pieces.put(frames)
        if (done) job.ended = true
    }

    fun play(id: String, cfg: ByteArray, frames: List<ByteArray>) {
        if (playing == id) { current?.stopped = true; return }   // 按下正在播的 → 停
        val job = Job(id, cfg).apply { pieces.put(frames); ended = true }
        byId[id] = job
        jobs.put(job)
    }

    // Clearing the queue first keeps the worker from taking pending jobs, and the flags also reach
    // streaming jobs.
    fun stop() { jobs.clear(); byId.values.forEach { it.stopped = true }; current?.stopped = true }

    private var ducks = 0

    @Synchronized
    private fun ducking(on: Boolean) {
        if (on) {
            // Nested count, e.g. two streams: 0→1 calls duck(true), 1→2 nothing, 2→1 nothing, 1→0
            // calls duck(false).
            if (ducks++ == 0) duck(true)
        } else if (ducks > 0) {
            if (--ducks == 0) duck(false)
        }
    }

    private fun decode(job: Job) {
        // An unaccepted config returns before ducking, so nothing plays.
        if (!isVoiceConfig(job.cfg)) return
        ducking(true)
        var line: SourceDataLine? = null
        var dec: AacDecoder? = null
        try {
            dec = AacDecoder(job.cfg)
            line = speaker()
            line.start()

            var idleMs = 0L
            while (!job.stopped) {
                val frames = job.pieces.poll(100, TimeUnit.MILLISECONDS)
                if (frames == null) {
                    // 串流還沒收完就繼續等，但最多等 4 秒。
                    idleMs += 100
                    // Each empty poll adds 100 ms; an ended, empty job finishes, otherwise the
                    // wait ends once 4000 ms is passed.
                    if (job.ended && job.pieces.isEmpty()) break
                    if (idleMs > 4000) break
                    continue
                }
                idleMs = 0
                for (f in frames) {
                    if (job.stopped) break
                    val pcm = dec.decode(f)
                    if (pcm.isEmpty()) continue
                    val bytes = ByteArray(pcm.size * 2)
                    // Splits each sample into low byte then high byte, the little-endian order the
                    // default format uses.
                    for (i in pcm.indices) { bytes[2 * i] = pcm[i].toByte(); bytes[2 * i + 1] = (pcm[i].toInt() shr 8).toByte() }
                    line.write(bytes, 0, bytes.size)
                }
            }
            // Lets buffered audio finish, except after a stop, so stopping ends at once.
            if (!job.stopped) line.drain()
        } finally {
            // 出錯時也要關掉喇叭與解碼器，並解除 ducking
            runCatching { line?.stop() }
            runCatching { line?.close() }
            runCatching { dec?.close() }
            ducking(false)
        }
    }
}
