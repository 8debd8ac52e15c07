/*
 * Finds where a track audibly starts and ends, its beat grid and downbeat, key, body loudness and
 * where vocals stop, then turns an outgoing Ending and an incoming Opening into a MixPlan.
 * analyzeEnding and analyzeOpening build their results from smoothedDb, percentile, beatGrid,
 * withDownbeat, vocalsEnd and estimateKey. automixPlan snaps the blend to the outgoing grid,
 * shortens it for key clashes, holds it until vocals end, and sets the tempo ratio, swap point and
 * level difference. During the blend, blendGains, bassCuts, levelTrims and stepCorrection are
 * evaluated from those plan values at each progress point, while chroma and fft produce the 12-bin
 * vector that estimateKey reads.
 */
package com.drameto.playback.mix

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Tempo search range; beatGrid turns these into frame lags, so 180 BPM sets the shortest lag and
 * 70 BPM the longest.
 */
private const val MIN_BPM = 70.0
private const val MAX_BPM = 180.0
/**
 * Centre and width, in octaves, of the weight beatGrid puts on tempo candidates; at 60 or 240 BPM
 * the weight is exp(-0.5), about 0.61.
 */
private const val LEAN_BPM = 120.0
private const val LEAN_OCTAVES = 1.0
/**
 * Drops below the body level, in dB, that mark silence at the edges, the start of the outro and a
 * quiet intro.
 */
private const val SILENCE_BELOW_DB = 32f
private const val OUTRO_BELOW_DB = 6f
private const val QUIET_INTRO_DB = 7f
private const val END_MARGIN_MS = 150L
private const val START_MARGIN_MS = 30L
private const val INTRO_SPAN_MS = 5000L
private const val BEAT_SPAN_MS = 20000L
private const val FADE_OUT_MS = 2500L
private const val MIN_AUTOMIX_MS = 4000L
private const val MAX_AUTOMIX_MS = 12000L
private const val DEFAULT_AUTOMIX_MS = 6000L
private const val EASED_AUTOMIX_MS = 6000L
private const val HARD_STOP_AUTOMIX_MS = 3500L
private const val MIN_BLEND_MS = 1500L
/**
 * Beat periods whose ratio is within 8 % of 1 count as the same tempo.
 */
private const val TEMPO_MATCH = 0.08
/**
 * Minimum margin between the best and second key correlation for both keys to count in the clash
 * test.
 */
private const val KEY_SURE = 0.02f
private const val CLASH_BLEND_MS = 2500L
private const val BASS_CUT_HZ = 200f
/**
 * The strongest beat position must beat the runner-up by 15 %, and every position needs at least
 * MIN_BARS beats.
 */
private const val DOWNBEAT_SURE = 1.15
private const val MIN_BARS = 3
private const val MAX_LEVEL_DB = 9f
private const val VOCAL_SPREAD_DB = 2.5f
private const val VOCAL_HOLD_MS = 1500.0
private const val VOCAL_MARGIN_MS = 1500L
private const val BODY_REACHED_DB = 3f
/**
 * Cap on a buildup-driven blend when the outgoing track has no real outro.
 */
private const val INTRO_OVER_STOP_MS = 8000L

/**
 * Power at or below 1e-12, including zero, maps to a -120 dB floor, so log10 never sees zero.
 */
fun db(power: Float): Float = if (power <= 1e-12f) -120f else 10f * log10(power)

/**
 * Averages power in the linear domain over a centred window of windowMs and returns it in dB, so
 * loud frames weigh by their power rather than their dB value.
 */
fun smoothedDb(f: Features, windowMs: Double): FloatArray {
    val n = f.size
    // Half-width in frames: hopMs 10 and windowMs 400 give w = 20, so each output covers up to 41
    // frames.
    val w = max(0, (windowMs / f.hopMs / 2).roundToInt())
    // Prefix sums make every window average a single subtraction.
    val prefix = DoubleArray(n + 1)
    for (i in 0 until n) prefix[i + 1] = prefix[i] + 10.0.pow(f.powerDb[i] / 10.0)
    val out = FloatArray(n)
    for (i in 0 until n) {
        // Windows are clipped at both ends, and the divisor b - a is the real frame count, so edge
        // frames average fewer frames.
        val a = max(0, i - w)
        val b = min(n, i + w + 1)
        out[i] = db(((prefix[b] - prefix[a]) / (b - a)).toFloat())
    }
    return out
}

/**
 * Nearest-rank percentile over values[from, to) from a sorted copy; q 0.8 over 11 values picks
 * sorted index 8. An empty range yields the -120 dB floor.
 */
fun percentile(values: FloatArray, from: Int, to: Int, q: Float): Float {
    if (to <= from) return -120f
    val sorted = values.copyOfRange(from, to).sorted()
    return sorted[((sorted.size - 1) * q).roundToInt().coerceIn(0, sorted.size - 1)]
}

fun beatGrid(f: Features, fromMs: Long = f.startMs, toMs: Long = f.endMs): Beat? {
    val from = f.indexOf(fromMs)
    val to = min(f.size, f.indexOf(toMs) + 1)
    val n = to - from
    val onset = f.onset
    // With hopMs 10 the lags run from 33 frames (180 BPM) to 86 frames (70 BPM, plus one).
    val minLag = (60000.0 / MAX_BPM / f.hopMs).toInt()
    val maxLag = (60000.0 / MIN_BPM / f.hopMs).toInt() + 1
    // At least six of the longest periods must fit; with maxLag 86 that is 516 frames.
    if (n < maxLag * 6) return null

    var energy = 0.0
    for (i in from until to) energy += onset[i]
    energy /= n
    // With no onset energy there is nothing to correlate.
    if (energy <= 1e-6) return null

    // Autocorrelation of the onset curve at every candidate lag, weighted by a
    // log-normal lean toward LEAN_BPM so octave candidates stay decidable.
    var bestLag = -1
    var bestScore = 0.0
    // Sized so lag maxLag + 1 is filled too, giving the interpolation a right neighbour.
    val acf = DoubleArray(maxLag + 2)
    for (lag in minLag..maxLag + 1) {
        var s = 0.0
        for (i in from until to - lag) s += onset[i] * onset[i + lag]
        // Dividing by the overlap length keeps long lags from losing score just because they have
        // fewer products.
        acf[lag] = s / (n - lag)
    }
    for (lag in minLag..maxLag) {
        val bpm = 60000.0 / (lag * f.hopMs)
        val pull = exp(-0.5 * (log2(bpm / LEAN_BPM) / LEAN_OCTAVES).pow(2))
        val score = acf[lag] * pull
        if (score > bestScore) {
            bestScore = score
            bestLag = lag
        }
    }
    // bestLag stays -1 only when every weighted score is zero or below.
    if (bestLag < 0) return null
    // Parabolic interpolation locates the peak between whole-frame lags.
    val y0 = acf[bestLag - 1]
    val y1 = acf[bestLag]
    val y2 = acf[bestLag + 1]
    // Negative curvature means a true local peak; for y0 = 1, y1 = 3, y2 = 2 the offset is 0.5 *
    // (-1) / (-3) = +0.17 frames, toward the larger neighbour.
    val curvature = y0 - 2 * y1 + y2
    val lag = bestLag + if (curvature < 0.0) (0.5 * (y0 - y2) / curvature).coerceIn(-0.5, 0.5) else 0.0

    // Period within +-2 % and phase: the grid that catches the most onset energy.
    var best = Triple(lag, 0.0, -1.0)
    // Tries periods from 0.98 to 1.02 of the lag in 0.1 % steps, 41 in all, each at every
    // whole-frame phase below the period.
    var scale = -20
    while (scale <= 20) {
        val period = lag * (1 + scale / 1000.0)
        var phase = 0.0
        while (phase < period) {
            var s = 0.0
            var hits = 0
            var t = from + phase
            while (t < to) {
                val frame = t.roundToInt()
                // Peak over a one-frame window so +-1 frame of grid error
                // still lands on the transient.
                var e = onset[frame.coerceIn(from, to - 1)]
                if (frame - 1 >= from) e = max(e, onset[frame - 1])
                if (frame + 1 < to) e = max(e, onset[frame + 1])
                s += e
                hits++
                t += period
            }
            // Scoring the mean per beat keeps shorter periods, with more beats, from winning by
            // count alone.
            val score = s / max(1, hits)
            // Strictly greater, so ties keep the earlier, smaller period and earlier phase.
            if (score > best.third) best = Triple(period, phase, score)
            phase += 1.0
        }
        scale++
    }
    val (period, phase, score) = best
    // Spread is the same one-frame peak measure averaged over every frame, so a confidence of 1
    // means the grid catches no more energy than an average frame.
    var spread = 0.0
    for (i in from until to) {
        var e = onset[i]
        if (i - 1 >= from) e = max(e, onset[i - 1])
        if (i + 1 < to) e = max(e, onset[i + 1])
        spread += e
    }
    spread /= n
    val confidence = (score / max(1e-9, spread)).toFloat()
    // Fractional frame positions convert back to milliseconds from f.startMs.
    return Beat(
        periodMs = period * f.hopMs,
        anchorMs = f.startMs + (from + phase) * f.hopMs,
        confidence = confidence,
    )
}

/**
 * Decides which beat of the bar carries the kick from the bass plus onset
 * energy around each grid beat: first the strongest of four beat positions,
 * else the stronger of the two alternating pairs. Ambiguous bars keep the
 * plain grid.
 */
fun withDownbeat(f: Features, beat: Beat, fromMs: Long, toMs: Long): Beat {
    val score = DoubleArray(4)
    val hits = IntArray(4)
    val start = max(fromMs, f.startMs)
    // First grid beat at or after start; with anchor 1000, period 500 and start 2200, ceil(2.4) =
    // 3 gives 2500. The 1e-6 keeps a beat lying exactly on start from being pushed a period later
    // by rounding.
    var m = beat.anchorMs + ceil((start - beat.anchorMs) / beat.periodMs - 1e-6) * beat.periodMs
    // Kept so that beat position 0 maps back to a time for downbeatMs.
    val anchor = m
    var index = 0
    val end = min(toMs, f.endMs)
    while (m < end) {
        val frame = f.indexOf(m.roundToLong())
        var e = 0f
        // The peak of bass plus half the onset within two frames of the beat, so small grid drift
        // still finds the kick.
        for (k in frame - 2..frame + 2) {
            if (k in 0 until f.size) e = max(e, f.bass[k] + 0.5f * f.onset[k])
        }
        score[index % 4] += e
        hits[index % 4]++
        index++
        m += beat.periodMs
    }
    // Every position needs MIN_BARS beats, so at least 12 grid beats must fall in the span.
    if (hits.any { it < MIN_BARS }) return beat

    val prof4 = DoubleArray(4) { score[it] / hits[it] }
    val order = (0..3).sortedByDescending { prof4[it] }
    // Profiles 10 and 8 pass because 10 >= 8 * 1.15 = 9.2, so the strongest position becomes the
    // downbeat of a 4-beat group.
    if (prof4[order[0]] >= prof4[order[1]] * DOWNBEAT_SURE) {
        return beat.copy(downbeatMs = anchor + order[0] * beat.periodMs, groupBeats = 4)
    }
    // Positions 0 and 2 against 1 and 3, each averaged over their combined hits.
    val prof2 = doubleArrayOf((score[0] + score[2]) / (hits[0] + hits[2]), (score[1] + score[3]) / (hits[1] + hits[3]))
    val strong = if (prof2[0] >= prof2[1]) 0 else 1
    if (prof2[strong] >= prof2[1 - strong] * DOWNBEAT_SURE) {
        return beat.copy(downbeatMs = anchor + strong * beat.periodMs, groupBeats = 2)
    }
    return beat
}

/**
 * 80th percentile of the 400 ms smoothed level, a loudness for the body of the track that passes
 * over quiet passages.
 */
fun bodyLevel(f: Features, from: Int = 0, to: Int = f.size) =
    percentile(smoothedDb(f, 400.0), from, to, 0.8f)

/**
 * Where the vocals stop: scanning back from the end, the last steady stretch
 * in which the mid band's share of the energy stays above the midpoint of the
 * track's own spread of that share. A track whose share barely varies yields
 * null.
 */
fun vocalsEnd(f: Features, fromMs: Long = f.startMs, toMs: Long = f.endMs): Long? {
    val mid = f.midDb ?: return null
    val n = f.size
    if (n < 200) return null
    // Half-width of the band-share window is 500 ms, at least one frame.
    val w = max(1, (500.0 / f.hopMs).roundToInt())
    val pm = DoubleArray(n + 1)
    val pt = DoubleArray(n + 1)
    for (i in 0 until n) {
        pm[i + 1] = pm[i] + 10.0.pow(mid[i] / 10.0)
        pt[i + 1] = pt[i] + 10.0.pow(f.powerDb[i] / 10.0)
    }
    val share = FloatArray(n)
    for (i in 0 until n) {
        val a = max(0, i - w)
        val b = min(n, i + w + 1)
        // Mid power as a ratio of total power over the window; the floor avoids dividing by zero
        // in silent windows.
        val band = (pm[b] - pm[a]) / (pt[b] - pt[a]).coerceAtLeast(1e-12)
        share[i] = db(band.toFloat())
    }
    // Only frames within 25 dB of the track's body level count.
    val from = f.indexOf(fromMs)
    val to = min(n, f.indexOf(toMs) + 1)
    val body = percentile(f.powerDb, from, to, 0.8f)
    val sung = (from until to).filter { f.powerDb[it] > body - 25f }
    // Fewer than 200 loud frames leave too little to judge a vocal line.
    if (sung.size < 200) return null
    val sv = FloatArray(sung.size) { share[sung[it]] }
    // The line sits halfway between the upper and lower share percentiles; too
    // small a spread means there is no vocal line to find.
    val high = percentile(sv, 0, sv.size, 0.85f)
    val low = percentile(sv, 0, sv.size, 0.15f)
    if (high - low < VOCAL_SPREAD_DB) return null
    val line = (high + low) / 2f
    // A run must last 1.5 s; with hopMs 10 that is 150 frames.
    val steady = max(1, (VOCAL_HOLD_MS / f.hopMs).roundToInt())
    var run = 0
    // Walk back from the end; the first run long enough is extended forward
    // to where the share falls below the line.
    for (i in to - 1 downTo from) {
        // A quiet frame breaks the run just like a low share.
        if (f.powerDb[i] > body - 25f && share[i] > line) {
            run++
            if (run >= steady) {
                var e = i
                // Scanning back leaves i at the earliest frame of the run, so e walks forward to
                // the last frame still above the line.
                while (e < to - 1 && share[e + 1] > line) e++
                return f.timeOf(e)
            }
        } else run = 0
    }
    return null
}

fun analyzeEnding(f: Features, durationMs: Long, chroma: FloatArray? = null): Ending? {
    // Fewer than 100 frames yields no ending.
    if (f.size < 100) return null
    val smooth = smoothedDb(f, 400.0)
    // The body level comes from the first 60 % only, so a long fade-out does not pull the
    // reference down.
    val seg = percentile(smooth, 0, max(1, (f.size * 0.6).toInt()), 0.8f)
    if (seg < -60f) return null
    // Body -14 dB gives a silence threshold of -46 dB; the threshold never goes below -65 dB.
    val threshold = max(seg - SILENCE_BELOW_DB, -65f)
    var last = f.size - 1
    // last becomes the final frame at or above the threshold; if only frame 0 qualifies there is
    // no ending.
    while (last > 0 && smooth[last] < threshold) last--
    if (last <= 0) return null
    // One frame past the last audible frame plus a 150 ms margin, never beyond durationMs.
    val end = min(durationMs, f.timeOf(last + 1.0) + END_MARGIN_MS)
    // The outro starts after the last frame still near the body level.
    var k = last
    while (k > 0 && smooth[k] < seg - OUTRO_BELOW_DB) k--
    val outro = min(end, f.timeOf(k))

    // The beat span covers up to 20 s before the outro and, for very early outros, reaches at
    // least 10 s past startMs.
    val gridFrom = max(f.startMs, outro - BEAT_SPAN_MS)
    val gridTo = outro.coerceAtLeast(f.startMs + BEAT_SPAN_MS / 2)
    val beat = beatGrid(f, gridFrom, gridTo)?.let { withDownbeat(f, it, gridFrom, gridTo) }
    // levelDb uses the same first 60 % as seg; a vocals end at or after end is dropped.
    return Ending(
        endMs = end,
        outroMs = outro,
        beat = beat,
        wave = Wave.of(f),
        key = estimateKey(chroma),
        levelDb = bodyLevel(f, 0, max(1, (f.size * 0.6).toInt())),
        vocalsEndMs = vocalsEnd(f, f.startMs, end)?.takeIf { it < end },
    )
}

fun analyzeOpening(f: Features, chroma: FloatArray? = null): Opening? {
    if (f.size < 100) return null
    // Shorter smoothing than analyzeEnding; seg here is taken over the whole track.
    val smooth = smoothedDb(f, 200.0)
    val seg = percentile(smooth, 0, f.size, 0.8f)
    if (seg < -60f) return null
    val threshold = max(seg - SILENCE_BELOW_DB, -65f)
    var first = 0
    // The first audible frame is found on raw power, not the smoothed curve, so the onset is not
    // smeared earlier.
    while (first < f.size && f.powerDb[first] < threshold) first++
    if (first >= f.size) return null
    // Starts 30 ms before the first audible frame, never below zero.
    val start = max(0L, f.timeOf(first) - START_MARGIN_MS)

    val intro = smoothedDb(f, 1000.0)
    val fromI = f.indexOf(start)
    val toI = min(f.size, f.indexOf(start + INTRO_SPAN_MS) + 1)
    var sum = 0.0
    for (i in fromI until toI) sum += 10.0.pow(intro[i] / 10.0)
    // Mean linear power over the first 5 s of 1 s smoothed level, in dB.
    val introDb = db((sum / max(1, toI - fromI)).toFloat())
    val beat = beatGrid(f, start, start + BEAT_SPAN_MS)?.let { withDownbeat(f, it, start, start + BEAT_SPAN_MS) }
    // Quiet when at least 7 dB below the body level.
    val quiet = introDb <= seg - QUIET_INTRO_DB
    // With a quiet intro: where the intro first reaches the body level.
    val bodyAt = if (!quiet) null else {
        var i = fromI
        // First frame from the start within 3 dB of the body level; null if the track never gets
        // there.
        while (i < f.size && intro[i] < seg - BODY_REACHED_DB) i++
        if (i < f.size) f.timeOf(i) else null
    }
    return Opening(
        startMs = start,
        quietIntro = quiet,
        beat = beat,
        wave = Wave.of(f),
        key = estimateKey(chroma),
        levelDb = bodyLevel(f),
        bodyAtMs = bodyAt,
    )
}

/**
 * Fixed-length fade into the analyzed end, capped at a third of it: end 9000 with fadeMs 6000
 * fades from 6000 to 9000.
 */
fun crossfadePlan(durationMs: Long, fadeMs: Long, ending: Ending?, opening: Opening?): MixPlan {
    val end = (ending?.endMs ?: durationMs).coerceAtMost(durationMs)
    val len = fadeMs.coerceAtMost(end / 3)
    return MixPlan(
        end - len,
        end,
        opening?.startMs ?: 0L,
        len,
    )
}

fun automixPlan(durationMs: Long, ending: Ending?, opening: Opening?): MixPlan {
    val end = (ending?.endMs ?: durationMs).coerceAtMost(durationMs)
    // The outro fixes where we leave the track; its length chooses how long
    // the blend lasts.
    val outro = ending?.outroLengthMs ?: 0L
    // An outroLengthMs of 9000 gives a 9000 ms blend, 20000 gives 12000.
    var length = when {
        // No analysis of the ending: the default length.
        ending == null -> DEFAULT_AUTOMIX_MS
        // A real outro sets the blend length within limits.
        outro >= FADE_OUT_MS -> outro.coerceIn(MIN_AUTOMIX_MS, MAX_AUTOMIX_MS)
        opening == null -> HARD_STOP_AUTOMIX_MS
        // The next track floats in and has space to carry us across.
        opening.quietIntro -> EASED_AUTOMIX_MS
        else -> HARD_STOP_AUTOMIX_MS
    }
    // The incoming buildup sets how far the next track must reach under us,
    // capped so an unusually long intro cannot stretch the blend too far.
    val buildup = opening?.bodyAtMs?.let { it - opening.startMs }
    // A buildup of at least 2 s replaces the length: 11000 ms with no outro becomes 8000, with an
    // outro it stays 11000.
    if (ending != null && buildup != null && buildup >= 2000L) {
        length = buildup.coerceAtMost(if (outro >= FADE_OUT_MS) 16000L else INTRO_OVER_STOP_MS)
    }

    // Only grids whose sure flag is set shape the plan.
    val outBeat = ending?.beat?.takeIf { it.sure }
    val inBeat = opening?.beat?.takeIf { it.sure }

    var start = end - length
    var matchedBeatMs: Double? = null
    if (outBeat != null) {
        // Snap the blend to the bar count closest to the estimate and start it
        // on a beat group of the outgoing grid.
        val bar = outBeat.periodMs * 4
        // Picks the bar count whose length is closest on a log scale: length 6000 with 2000 ms
        // bars gives ratios 1/3, 2/3, 4/3 and 8/3, so 4 bars and 8000 ms.
        val bars = listOf(1, 2, 4, 8).minBy { kotlin.math.abs(ln((it * bar) / length)) }
        length = (bars * bar).roundToLong().coerceIn(2000L, 14000L)
        start = outBeat.groupNearest(end - length)
        // If the snapped start leaves under 1.5 s, it moves one beat group earlier.
        if (start > end - MIN_BLEND_MS) start -= (outBeat.periodMs * outBeat.groupBeats).roundToLong()
        length = min(length, end - start)
        // Matching tempos is what lets the grids be laid on top of each other.
        if (inBeat != null && kotlin.math.abs(inBeat.periodMs / outBeat.periodMs - 1) <= TEMPO_MATCH) {
            // matchedBeatMs carries the outgoing period only when the tempos match; later steps use
            // it as the signal to align grids.
            matchedBeatMs = outBeat.periodMs
        }
    }

    // Clashing keys get a short blend when there is no outro to hide them.
    val outKey = ending?.key
    val inKey = opening?.key
    // A clash needs keys more than 1 apart and both confidences above KEY_SURE.
    val clash = outKey != null && inKey != null &&
        outKey.distance(inKey) > 1 &&
        min(outKey.confidence, inKey.confidence) > KEY_SURE
    if (clash && outro < FADE_OUT_MS) {
        val bar = outBeat?.let { it.periodMs * 4 }
        // Two outgoing bars, or 2500 ms without a grid.
        length = min(length, (bar?.times(2))?.roundToLong() ?: CLASH_BLEND_MS)
        start = (outBeat?.groupNearest(end - length) ?: (end - length)).coerceAtMost(end - MIN_BLEND_MS)
    }

    // Keeps the start in the second half of the track and at least 1.5 s before the end.
    start = start.coerceIn(end / 2, end - MIN_BLEND_MS)
    length = min(end - start, length).coerceAtLeast(MIN_BLEND_MS)

    // Leave after the vocals end: on the first bar group a bar past them, else
    // on the next beat, else half a second after them, whichever still leaves
    // room for the minimum blend.
    val vocalsEnd = ending?.vocalsEndMs
    // Acts only when the vocals still run within 1.5 s of the start.
    if (vocalsEnd != null && vocalsEnd + MIN_BLEND_MS > start) {
        val pad = (outBeat?.let { (it.periodMs * 4).roundToLong() }) ?: VOCAL_MARGIN_MS
        val afterLine = vocalsEnd + pad
        val onBeat = outBeat?.groupAtOrAfter(afterLine) ?: afterLine
        val onGroove = outBeat?.atOrAfter(vocalsEnd + outBeat.periodMs.roundToLong())
        // Candidates in order of preference; the first one leaving at least 1.5 s wins, and if
        // none does the blend starts 1.5 s before the end.
        val leave = listOfNotNull(onBeat, onGroove, vocalsEnd + 500L)
            .firstOrNull { end - it >= MIN_BLEND_MS }
            ?: (end - MIN_BLEND_MS)
        start = leave
        length = min(end - start, length).coerceAtLeast(MIN_BLEND_MS)
    }

    // Align whole beat groups when both grids know their downbeat and the
    // blend starts on an outgoing group.
    val group = if (outBeat != null && inBeat != null && matchedBeatMs != null && outBeat.downbeatMs != null && inBeat.downbeatMs != null && start == outBeat.groupNearest(start)) {
        min(outBeat.groupBeats, inBeat.groupBeats)
    } else 1
    val inFrom = opening?.startMs ?: 0L
    val inAnchor = if (group > 1) inBeat!!.groupAtOrAfter(inFrom, group) else inFrom
    // The ratio of outgoing to incoming period: 500 ms over 480 ms gives 1.0417; without matched
    // tempos it is 1.
    val speed = matchedBeatMs?.let { (outBeat!!.periodMs / inBeat!!.periodMs).toFloat() } ?: 1f

    // The turn of the DJ curve: the bar of the blend whose half lands on an
    // outgoing bar. The swap window spans two outgoing beats, within limits.
    val swapAt: Float
    val swapWidth: Float
    if (outBeat != null) {
        val bar = outBeat.periodMs * 4
        // Half the blend rounded to whole bars: length 6000 with 2000 ms bars gives 1.5 bars,
        // rounded to 2, so 4000 and swapAt 0.67; swapWidth is 1000 / 6000 = 0.17.
        val beats = Math.round(length / 2.0 / bar) * bar
        swapAt = (beats / length).toFloat().coerceIn(0.30f, 0.70f)
        swapWidth = (2 * outBeat.periodMs / length).toFloat().coerceIn(0.08f, 0.30f)
    } else {
        swapAt = 0.5f
        swapWidth = 0.25f
    }

    // Loudness difference of the two bodies, for the level trims.
    val outLevel = ending?.levelDb
    val inLevel = opening?.levelDb
    // Positive when the incoming body is louder, clamped to +-9 dB.
    val levelDelta = if (outLevel != null && inLevel != null) {
        (inLevel - outLevel).coerceIn(-MAX_LEVEL_DB, MAX_LEVEL_DB)
    } else 0f
    // A speed within 0.4 % of 1 is passed as exactly 1; the incoming beat reference is the group
    // anchor when grouped, else the first incoming beat at or after it.
    return MixPlan(
        start,
        end,
        inAnchor,
        length,
        matchedBeatMs,
        if (group > 1) start else outBeat?.atOrAfter(start) ?: start,
        if (group > 1) inAnchor else inBeat?.atOrAfter(inAnchor) ?: inAnchor,
        true,
        matchedBeatMs?.let { inBeat?.periodMs },
        if (abs(speed - 1f) < 0.004f) 1f else speed,
        group,
        outro >= FADE_OUT_MS,
        opening?.quietIntro ?: false,
        swapAt,
        swapWidth,
        levelDelta,
    )
}

/**
 * Correction in ms that moves the incoming track onto the outgoing beat grid:
 * the phase difference over a group of beats, wrapped to within half a group.
 */
fun stepCorrection(plan: MixPlan, outPositionMs: Long, inPositionMs: Long): Long {
    val group = plan.alignBeats.coerceAtLeast(1)
    // Without a matched beat period there is nothing to correct.
    val beat = plan.beatMs ?: return 0
    val outBeat = beat * group
    val inBeat = (plan.inBeatPeriodMs ?: beat) * group
    // Subtracting floor keeps the phase in [0, 1) for positions before the reference too.
    val outPhase = (outPositionMs - plan.outBeatMs).let { it / outBeat }.let { it - floor(it) }
    val inPhase = (inPositionMs - plan.inBeatMs).let { it / inBeat }.let { it - floor(it) }
    var error = inPhase - outPhase
    // Incoming phase 0.9 against outgoing 0.1 gives 0.8, wrapped to -0.2, so with a 2000 ms group
    // the correction is +400 ms.
    if (error > 0.5) error -= 1.0
    if (error < -0.5) error += 1.0
    return (-error * inBeat).roundToLong()
}

/**
 * Equal-power gains for the outgoing and incoming track at blend progress [p].
 * [outFades] keeps the outgoing at full level longer; [inEases] brings the
 * incoming to full level sooner.
 */
fun blendGains(
    p: Float,
    outFades: Boolean = false,
    inEases: Boolean = false,
): Pair<Float, Float> {
    val x = p.coerceIn(0f, 1f)
    // With inEases the incoming gain reaches full level at progress 0.6.
    val t = if (inEases) smoothstep(0f, 0.6f, x) else x
    // With outFades the outgoing gain stays full until progress 0.35.
    val q = if (outFades) smoothstep(0.35f, 1f, x) else x
    // Without flags both gains are about 0.707 at p = 0.5, and their squares always sum to 1.
    return cos(q * PI / 2).toFloat() to sin(t * PI / 2).toFloat()
}

/**
 * High-pass cutoffs for the outgoing and incoming track: across a window of
 * [width] around [swapAt] the outgoing bass is cut and the incoming bass
 * released.
 */
fun bassCuts(
    p: Float,
    swapAt: Float = 0.5f,
    width: Float = 0.25f,
): Pair<Float, Float> {
    // With swapAt 0.5 and width 0.25 the swap runs from 0.375 to 0.625; at 0.5 both cutoffs are
    // 100 Hz.
    val w = smoothstep(swapAt - width / 2, swapAt + width / 2, p)
    return BASS_CUT_HZ * w to BASS_CUT_HZ * (1f - w)
}

/**
 * Gains that make up a level difference of [levelDb] over the blend: a louder
 * incoming track starts trimmed down and rises to full level, a quieter one
 * leaves the outgoing track trimmed progressively.
 */
fun levelTrims(levelDb: Float, p: Float): Pair<Float, Float> {
    val q = p.coerceIn(0f, 1f)
    fun gain(db: Float) = 10.0.pow(db / 20.0).toFloat()
    // levelDb 6 starts the incoming at 10^(-0.3), about 0.5, rising to 1 at p = 1; levelDb -6 ends
    // the outgoing at about 0.5.
    return if (levelDb > 0f) 1f to gain(-levelDb * (1f - q)) else gain(levelDb * q) to 1f
}

/**
 * Cubic ease from 0 at a to 1 at b, with zero slope at both ends.
 */
private fun smoothstep(a: Float, b: Float, x: Float): Float {
    val t = ((x - a) / (b - a)).coerceIn(0f, 1f)
    return t * t * (3 - 2 * t)
}

fun rms(x: FloatArray): Float {
    var s = 0.0
    for (v in x) s += v * v
    // An empty array yields 0, since the divisor is at least 1.
    return sqrt(s / max(1, x.size)).toFloat()
}

/**
 * Weights per pitch class relative to a tonic at index 0, one row for major and one for minor,
 * correlated with rotated chroma.
 */
private val MAJOR_PROFILE = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
private val MINOR_PROFILE = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)

fun estimateKey(chroma: FloatArray?): Key? {
    // Missing, wrongly sized or all non-positive chroma yields no key.
    if (chroma == null || chroma.size != 12 || chroma.all { it <= 0f }) return null
    // Correlations lie in [-1, 1], so -2 is below any real score.
    var best = -2.0
    var second = -2.0
    var bestTonic = 0
    var bestMinor = false
    for (minor in listOf(false, true)) {
        val profile = if (minor) MINOR_PROFILE else MAJOR_PROFILE
        for (t in 0 until 12) {
            // Chroma rotated so index 0 is the candidate tonic.
            val shifted = DoubleArray(12) { chroma[(it + t) % 12].toDouble() }
            // 24 candidates in all, 12 tonics for each mode.
            val r = correlation(shifted, profile)
            if (r > best) {
                second = best
                best = r
                bestTonic = t
                bestMinor = minor
            } else if (r > second) second = r
        }
    }
    // A best correlation under 0.5 is too weak to name a key.
    if (best < 0.5) return null
    // Confidence is the margin over the second-best candidate, which the clash test compares with
    // KEY_SURE.
    return Key(bestTonic, bestMinor, (best - second).toFloat())
}

/**
 * Pearson correlation; if either input is constant the result is 0.
 */
private fun correlation(a: DoubleArray, b: DoubleArray): Double {
    val ma = a.average()
    val mb = b.average()
    var num = 0.0
    var da = 0.0
    var db = 0.0
    for (i in a.indices) {
        num += (a[i] - ma) * (b[i] - mb)
        da += (a[i] - ma) * (a[i] - ma)
        db += (b[i] - mb) * (b[i] - mb)
    }
    return if (da <= 0.0 || db <= 0.0) 0.0 else num / sqrt(da * db)
}

/**
 * Chromagram: 12-bin pitch-class energy between 55 Hz and 1800 Hz, summed
 * over Hann-windowed 4096-sample frames with 50 % overlap and normalized to
 * the strongest class.
 */
fun chroma(samples: FloatArray, count: Int, rate: Int): FloatArray? {
    val n = 4096
    // Needs at least four frames, 16384 samples.
    if (count < n * 4 || rate <= 0) return null
    val out = DoubleArray(12)
    val window = DoubleArray(n) { 0.5 - 0.5 * cos(2 * PI * it / (n - 1)) }
    val re = DoubleArray(n)
    val im = DoubleArray(n)
    // At 44100 Hz this gives bins 5 to 167.
    val lo = (55.0 * n / rate).toInt().coerceAtLeast(1)
    val hi = (1800.0 * n / rate).toInt().coerceAtMost(n / 2 - 1)
    // Bin-to-pitch-class mapping depends only on the sample rate and bin
    // range, so it is computed once instead of per bin per frame.
    val pitchClass = IntArray(hi + 1) { bin ->
        if (bin < lo) return@IntArray -1
        val freq = bin.toDouble() * rate / n
        // 440 Hz maps to note 69 and pitch class 9; the double modulo keeps negative notes in
        // 0..11.
        val midi = 69 + 12 * log2(freq / 440.0)
        (Math.round(midi).toInt() % 12 + 12) % 12
    }
    var start = 0
    // Trailing samples short of a full frame are left out.
    while (start + n <= count) {
        for (i in 0 until n) {
            re[i] = samples[start + i] * window[i]
            im[i] = 0.0
        }
        fft(re, im)
        for (k in lo..hi) {
            val e = sqrt(re[k] * re[k] + im[k] * im[k])
            out[pitchClass[k]] += sqrt(e) // sqrt compresses strong bins
        }
        start += n / 2
    }
    val top = out.maxOrNull() ?: return null
    if (top <= 0.0) return null
    // Scaled so the strongest class is 1.
    return FloatArray(12) { (out[it] / top).toFloat() }
}

/** Iterative in-place radix-2 FFT. Length must be a power of two. */
private fun fft(re: DoubleArray, im: DoubleArray) {
    val n = re.size
    // Bit-reversal permutation; swapping only when i < j moves each pair once.
    var j = 0
    for (i in 1 until n) {
        var bit = n shr 1
        while (j and bit != 0) {
            j = j xor bit
            bit = bit shr 1
        }
        j = j xor bit
        if (i < j) {
            re[i] = re[j].also { re[j] = re[i] }
            im[i] = im[j].also { im[j] = im[i] }
        }
    }
    // Butterfly stages of doubling length; the twiddle factor advances by one complex rotation per
    // step instead of calling cos and sin each time.
    var len = 2
    while (len <= n) {
        // The negative angle makes this the forward transform.
        val ang = -2 * PI / len
        val wr = cos(ang)
        val wi = sin(ang)
        var i = 0
        while (i < n) {
            var cr = 1.0
            var ci = 0.0
            val half = len / 2
            for (k in 0 until half) {
                val ar = re[i + k + half] * cr - im[i + k + half] * ci
                val ai = re[i + k + half] * ci + im[i + k + half] * cr
                re[i + k + half] = re[i + k] - ar
                im[i + k + half] = im[i + k] - ai
                re[i + k] += ar
                im[i + k] += ai
                val nr = cr * wr - ci * wi
                ci = cr * wi + ci * wr
                cr = nr
            }
            i += len
        }
        len = len shl 1
    }
}
