/*
 * Runs a whole listen-together round trip in one test: a host RoomSession talks through a
 * LocalRelay, and DesktopTogether joins the same room as the guest, with the klang.sound.in
 * property pointing its capture line at a generated tone file. The guest's pick reaches the host's
 * player, a recorded clip travels to the host and plays back here, host talk is silent while talk
 * is muted, and a muted call sends no pieces. The order of the steps matters: the guest must be
 * following before it suggests, and the clip must reach both sides before it is played.
 * DesktopTogether is one shared object, so tearDown leaves its room before the scope and relay
 * shut down.
 */
package com.drameto.desktop.together

import com.drameto.data.library.SongRef
import com.drameto.data.together.RelayPool
import com.drameto.data.together.RoomCode
import com.drameto.data.together.RoomSession
import com.drameto.data.together.RoomSessionTest.FakePlayer
import com.drameto.data.together.TalkSink
import com.drameto.data.together.Together
import com.drameto.desktop.Tones
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import stubs.relay.LocalRelay

/** This copy joins a room through DesktopTogether over the relay stand-in, with the stand-in
 *  sound card's capture line (a tone file) as its microphone; the host is a second copy's session. */
class DesktopTogetherTest {
    /**
     * Each test instance gets its own relay, and its port goes into every URL used below.
     */
    private val relay = LocalRelay()
    /**
     * With a SupervisorJob, a failing child coroutine of the host session does not cancel the
     * others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun tearDown() {
        // Leave first, so the shared DesktopTogether object carries no room into the next test;
        // then cancel the host's coroutines and close the relay they used.
        DesktopTogether.leave()
        scope.cancel()
        relay.close()
    }

    @Test
    fun `a guest's pick plays now, its clip reaches the host and plays here, talk mutes and so does the call's mic`() = runBlocking {
        // Touching Tones.out initialises the Tones object before anything plays.
        Tones.out
        System.setProperty("klang.sound.in", Tones.wav("voice", 40.0, 300.0).path)
        val urls = listOf("ws://127.0.0.1:${relay.port}/")
        // DesktopTogether builds its relay pool and player through these factories, so replacing
        // them points the guest at the local relay with a FakePlayer. The first factory argument
        // is ignored and only the filter is passed on.
        DesktopTogether.relayPool = { _, filter -> RelayPool(urls, filter) }
        DesktopTogether.player = { FakePlayer() }
        val songs = listOf(SongRef("aaa", "First", "X").toSong(), SongRef("bbb", "Second", "Y").toSong())
        val hostPlayer = FakePlayer(songs, 0, true)
        val code = RoomCode.generate()
        val hostRoom = MutableStateFlow<Together.Room?>(Together.Room(code, true, "Ann"))
        val heard = CopyOnWriteArrayList<Boolean>()  // the last-piece flag of each piece of talk the host hears
        // The host's subscription filter matches one event kind tagged with this room code's tag.
        val filter = buildJsonObject {
            put("kinds", JsonArray(listOf(JsonPrimitive(21420))))
            put("#t", JsonArray(listOf(JsonPrimitive(code.tag))))
        }
        // The TalkSink keeps only the last-piece flag of each piece, so heard records in arrival
        // order what the host receives.
        val host = RoomSession(code, "Ann", true, hostPlayer, RelayPool(urls, filter), hostRoom, {}, scope, false,
            TalkSink { _, _, _, _, done -> heard += done })
        host.start()
        DesktopTogether.join(code, "Bo")
        // Waits up to 20 s for the guest's room state to report following; the suggestion below
        // depends on it.
        withTimeout(20_000) { DesktopTogether.room.first { it?.following == true } }

        DesktopTogether.setPicksPlayNow(true)
        assertTrue(DesktopTogether.suggest(songs[1]))
        assertTrue(Tones.waitFor { hostPlayer.picked.isNotEmpty() })
        assertEquals(listOf("bbb" to true), hostPlayer.picked)

        assertTrue(DesktopTogether.startVoice(false))
        assertEquals(false, DesktopTogether.recording.value)
        // Captures about one second of the tone before stopping.
        delay(1_000)
        DesktopTogether.stopVoice()
        val clip = withTimeout(20_000) { hostRoom.first { it?.clips?.isNotEmpty() == true } }!!.clips.single()
        assertEquals("Bo", clip.from)
        // The clip must be at least 2000 ms long, even though recording stopped after a one-second
        // delay.
        assertTrue(clip.durationMs >= 2_000)
        // Plays the guest's own copy from DesktopTogether.room; playingClip must first show this
        // clip's id and then return to null.
        DesktopTogether.playClip(DesktopTogether.room.value!!.clips.single())
        withTimeout(20_000) { DesktopTogether.playingClip.first { it == clip.id } }
        withTimeout(20_000) { DesktopTogether.playingClip.first { it == null } }
        assertTrue(Tones.lastPeak(Tones.out) > 2_000)

        // The host's talk: nothing comes out while talk is muted.
        Tones.out.delete()
        // Tones.out was deleted just above, so if the file is still missing 1.5 s after t1,
        // nothing was played while talk was muted.
        DesktopTogether.setTalkMuted(true)
        // t1 and t2 reuse the received clip's cfg, frames and duration under new ids.
        host.sendVoice("t1", 0, clip.cfg, clip.frames, clip.durationMs, true, true, emptyList(), null)
        delay(1_500)
        assertFalse(Tones.out.exists())
        DesktopTogether.setTalkMuted(false)
        host.sendVoice("t2", 0, clip.cfg, clip.frames, clip.durationMs, true, true, emptyList(), null)
        // With talk unmuted, the output file has to grow past 10000 bytes.
        assertTrue(Tones.waitFor { Tones.out.length() > 10_000 })

        assertTrue(DesktopTogether.startCall())
        // Once the call starts, the host hears pieces and the guest reports speaking.
        assertTrue(Tones.waitFor { heard.isNotEmpty() && DesktopTogether.speaking.value })
        DesktopTogether.setCallMuted(true)
        // Muting the call ends with a piece flagged as last, and speaking turns false.
        assertTrue(Tones.waitFor { heard.last() && !DesktopTogether.speaking.value })
        val pieces = heard.size
        delay(1_500)
        // The piece count must stay unchanged for 1.5 s, which shows the muted microphone sends
        // nothing more.
        assertEquals(pieces, heard.size)
        DesktopTogether.setCallMuted(false)
        // Unmuting resumes sending, so the count grows again.
        assertTrue(Tones.waitFor { heard.size > pieces })
        DesktopTogether.endCall()
        host.stop(true)
    }
}
