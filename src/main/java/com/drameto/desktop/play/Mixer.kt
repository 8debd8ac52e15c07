/*
 * Blends one song into the next. plan picks the shape (an automix plan from the analysed edges, or
 * a plain crossfade of the set length, or none); start hands the mixer both engines; tick, called
 * every tickMs by beginMix, moves the plan's gains (fade shapes and level trims) along the blend by
 * the outgoing song's position and, at the end, disposes of the outgoing engine and goes inactive.
 */
package com.drameto.desktop.play

import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.Engine
import com.drameto.playback.mix.Ending
import com.drameto.playback.mix.MixPlan
import com.drameto.playback.mix.Opening
import com.drameto.playback.mix.automixPlan
import com.drameto.playback.mix.blendGains
import com.drameto.playback.mix.levelTrims
import com.drameto.playback.mix.crossfadePlan

/**
 * The automix/crossfade mixer of the player.
 *
 * @param level the player's volume (volume × fade × loudness) that both sides are scaled by.
 */
class Mixer(private val level: () -> Double) {
    /** How often [tick] runs while mixing. */
    val tickMs: Long = 40L

    /** True from [start] until the outgoing song has blended out. */
    @Volatile
    var active: Boolean = false
        private set

    private var out: Engine? = null
    private var into: Engine? = null
    private var plan: MixPlan? = null

    /** Where to blend [cur] into [next], or null when neither automix nor crossfade is on, or
     *  either side is spoken content. */
    fun plan(durMs: Long, ending: Ending?, opening: Opening?, cur: Song, next: Song): MixPlan? {
        if (durMs <= 0 || isSpoken(cur.videoId) || isSpoken(next.videoId)) return null
        val settings = AppSettings.playback.value
        return when {
            settings.automix -> automixPlan(durMs, ending, opening)
            settings.crossfadeSeconds > 0 -> crossfadePlan(durMs, settings.crossfadeSeconds * 1000L, ending, opening)
            else -> null
        }
    }

    /** Begin blending [out] (playing) into [into] (opened at the plan's inFromMs, paused). */
    @Synchronized
    fun start(out: Engine, into: Engine, plan: MixPlan) {
        this.out = out
        this.into = into
        this.plan = plan
        active = true
        into.setVolume(0.0)
        into.play()
        tick()
    }

    /** One step of the blend: the plan's gains by how far the outgoing song is into it. */
    @Synchronized
    fun tick() {
        val o = out ?: return
        val i = into ?: return
        val p = plan ?: return
        val at = o.positionMs()
        val t = if (p.blendMs <= 0) 1.0 else ((at - p.mixAtMs).toDouble() / p.blendMs).coerceIn(0.0, 1.0)
        val v = level()
        // The plan's fade shapes and the level trims that make up the loudness difference.
        val (outGain, inGain) = blendGains(t.toFloat(), p.outFades, p.inEases)
        val (outTrim, inTrim) = levelTrims(p.levelDb, t.toFloat())
        i.setVolume(v * inGain * inTrim)
        if (t >= 1.0 || at >= p.outEndMs || (o.durationMs() > 0 && at >= o.durationMs())) {
            o.dispose()
            i.setVolume(v)
            out = null
            into = null
            plan = null
            active = false
        } else o.setVolume(v * outGain * outTrim)
    }

    /** Stop a blend at once: the outgoing song goes, the incoming one keeps playing at full level. */
    @Synchronized
    fun cancel() {
        out?.dispose()
        into?.setVolume(level())
        out = null
        into = null
        plan = null
        active = false
    }

    companion object {
        /** How far past the mix point a ready song may still start the blend. */
        private const val GRACE_MS = 1_500L

        /** True when the mix point has passed with the next song not ready, or too long ago. */
        fun tooLate(plan: MixPlan, posMs: Long, ready: Boolean): Boolean =
            (!ready && posMs >= plan.mixAtMs) || posMs >= plan.mixAtMs + GRACE_MS
    }
}
