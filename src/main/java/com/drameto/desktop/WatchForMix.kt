/*
 * Polls every 100 ms and moves a mix into the next song through four stages: read both song edges,
 * plan, prepare the next song, then begin the mix. Each pass reads Player's shared state under
 * Player.gate and idles when the engine belongs to another generation. Edge reads run in a child
 * coroutine that fills the shared Reading. The loop returns only after handing off to beginMix.
 */
package com.drameto.desktop

import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.play.Mixer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Polls playback of [song] and, once the next song is ready and its plan says so, starts the mix into it.
internal suspend fun CoroutineScope.watchForMix(song: Song?, gen: Int) {
    var cooling = 0
    var reading: Job? = null
    var readFor: String? = null
    val r = Player.Reading()
    while (true) {
        delay(100)
        // A null here means another playback has replaced this generation's engine, so the pass is
        // skipped rather than acting on the wrong song.
        val e = synchronized(Player.gate) { if (gen == Player.generation) Player.engine else null } ?: continue
        if (Player.mixer.active || cooling > 0 || !Player._playing.value || Player._sleep.value == Player.Sleep.EndOfSong) continue
        val cur = song ?: continue
        val next = Player.peekNext()
        val dur = e.durationMs()
        if (next == null || dur <= 0) { Player.dropPrepared(); continue }
        val pos = e.positionMs()
        val auto = AppSettings.playback.value.automix
        // read the edges of this song and the next in the background
        if (auto && dur >= 90_000 && readFor != next.videoId && pos >= dur - 90_000) {
            reading?.cancel()
            readFor = next.videoId
            r.read = false
            r.ending = null
            r.opening = null
            reading = launch { loadMix(r, cur, dur, next) }
        }
        // wait for the read while there is headroom; after that, plan with whatever we have
        if (auto && readFor == next.videoId && !r.read && pos < dur - 20_000) continue
        val p = synchronized(Player.gate) { Player.prepared }
        if (p != null && p.song.videoId != next.videoId) { Player.dropPrepared(); continue }
        val plan = p?.plan ?: Player.mixer.plan(dur, r.ending.takeIf { readFor == next.videoId }, r.opening.takeIf { readFor == next.videoId }, cur, next)
            ?: run { Player.dropPrepared(); continue }
        // open and prime the second song a little before its plan needs it
        if (p == null && pos >= plan.mixAtMs - 15_000 && pos < plan.mixAtMs - 2_000) {
            Player.prepare(next, gen, plan)
            continue
        }
        // too late to mix: drop the prepared song and make no further attempt for this song
        if (p != null && Mixer.tooLate(plan, pos, p.ready)) {
            // cooling is never decremented, so the guard near the top skips every later pass of
            // this loop.
            Player.dropPrepared(); cooling = 1; continue
        }
        if (p != null && p.ready && pos >= plan.mixAtMs) { Player.beginMix(gen, e, p, plan); return }
    }
}
