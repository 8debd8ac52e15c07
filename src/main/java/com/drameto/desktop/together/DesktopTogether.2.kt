/*
 * Keeps a single shared-listening room alive, from hosting or joining until leaving, and wires it
 * to desktop playback, voice clips and calls. create and join both leave any current room, then
 * start builds a RoomSession over a relay transport filtered to the room's tag, hands it the room
 * state flow to fill, and watches for the room to end so a call or recording doesn't run on.
 * Recorder callbacks and session work run on one Swing-backed scope. Settings are read from
 * preferences opened in init; until then every getter falls back to its default.
 */
package com.drameto.desktop.together

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.drameto.data.model.Song
import com.drameto.data.storage.KlangPrefs
import com.drameto.data.together.ConnectionPlayer
import com.drameto.data.together.NostrEvent
import com.drameto.data.together.RelayPool
import com.drameto.data.together.RoomCode
import com.drameto.data.together.RoomPlayer
import com.drameto.data.together.RoomSession
import com.drameto.data.together.RoomTransport
import com.drameto.data.together.TalkSink
import com.drameto.data.together.Together
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayQueue
import com.drameto.playback.PlayerConnection
import java.util.UUID
import javax.sound.sampled.TargetDataLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Desktop's holder for Klang Together — one room at a time, lasting until [leave]. While a room
 * runs it drives the player; on leave the player goes back to your own queue.
 */
object DesktopTogether {
    /**
     * Set to a placeholder by start, then updated by the session, which is handed this same flow;
     * leave resets it to null.
     */
    private val _room = Together.roomState
    /** The room in play, or null. */
    val room: StateFlow<Together.Room?> = _room.asStateFlow()
    /**
     * tryEmit never suspends: with no collector a notice is dropped, and with eight unread notices
     * buffered a further one is dropped too.
     */
    private val _notices = Together.noticeFlow

    /** One-off messages for the page. */
    val notices: SharedFlow<String> = _notices.asSharedFlow()

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; every recorder callback
     * hops onto this scope before touching state or the session.
     */
    private val main by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Swing) }
    /**
     * At most one session; every room action below becomes a null no-op when this is null.
     */
    internal var session: RoomSession? = null
    /**
     * Null until init runs, so reads return defaults (askToJoin true, flags false, name empty) and
     * writes are skipped.
     */
    private var prefs: SharedPreferences? = null

    /** The relay pool a new room runs over. Swappable; production keeps the default. Read once
     *  per [create]/[join]. */
    internal val defaultRelayPool: (List<String>, JsonObject) -> RoomTransport =
        { urls, filter -> RelayPool(urls, filter) }
    /**
     * Volatile so a swap from another thread is seen by the next start.
     */
    @Volatile internal var relayPool: (List<String>, JsonObject) -> RoomTransport = defaultRelayPool
    /** The seam between the room and the player: builds the output the room drives. */
    internal var player: () -> RoomPlayer = { ConnectionPlayer(PlayerConnection()) }
    private val _picksPlayNow = MutableStateFlow(false)

    /** The user's "picks play now" wish — read at the moment a pick is suggested, so a toggle
     *  takes hold immediately. Remembered. */
    val picksPlayNow: StateFlow<Boolean> = _picksPlayNow.asStateFlow()

    /**
     * Posted when a recorder can't open the microphone.
     */
    const val NO_MICROPHONE = "Klang can't use the microphone. Allow it in Windows Settings \u203a Privacy \u203a Microphone."

    /** Open the preferences store and restore the remembered settings. */
    fun init(context: Context) {
        prefs = KlangPrefs.get(context, "together")
        _picksPlayNow.value = prefs?.getBoolean("picks_play_now", false) ?: false
        // Restores talk mute after the picks flag; both default to false if the key was never
        // written.
        _talkMuted.value = prefs?.getBoolean("talk_muted", false) ?: false
    }

    /** Whether new joiners must be approved before they enter (hosts only). */
    var askToJoin: Boolean
        get() = prefs?.getBoolean("ask_to_join", true) ?: true
        set(on) {
            // Saved first so the choice outlives the room, then pushed to the live session if
            // there is one.
            prefs?.edit { putBoolean("ask_to_join", on) }
            session?.setAskToJoin(on)
        }

    /** Let the waiter in, or turn them away (hosts only). */
    fun approve(id: String) = session?.approve(id)
    /**
     * Returns null rather than failing when no room is running.
     */
    fun reject(id: String) = session?.reject(id)
    fun remove(id: String) = session?.remove(id)

    /** Toggle whether picked songs play at once or queue behind. Takes hold for picks made from now on. */
    fun setPicksPlayNow(on: Boolean) {
        _picksPlayNow.value = on
        prefs?.edit { putBoolean("picks_play_now", on) }
    }

    /** The name last used to host or join — fills the name field next time. */
    var savedName: String
        get() = prefs?.getString("name", null) ?: ""
        /**
         * Only writes preferences; the getter reads them back, so without init the name always
         * reads as empty.
         */
        private set(value) {
            prefs?.edit { putString("name", value) }
        }

    /** Host a new room; returns the invite code to share. Ends any room already running. */
    fun create(name: String): RoomCode {
        // Leaving first stops the old session, call and recording before the new room's flow value
        // is set.
        leave()
        val code = RoomCode.generate()
        start(code, name, hosting = true)
        return code
    }

    /** Join [code]. Joining the room you're already in is a no-op, but joining it once it has
     *  ended starts over. A *different* room ends the one running and joins it. */
    fun join(code: RoomCode, name: String) {
        // Same code with phase not Ended returns at once; same code once Ended, or any other code,
        // tears down and starts fresh.
        if (session?.code == code && _room.value?.phase != Together.Phase.Ended) return
        leave()
        start(code, name, hosting = false)
    }

    private fun start(code: RoomCode, name: String, hosting: Boolean) {
        // For example "  Ann  " becomes "Ann", a 40-character name keeps its first 30, and "   "
        // becomes "Someone".
        val name = name.trim().take(30).ifBlank { "Someone" }
        savedName = name
        // Show the room at once so the page switches over; the session fills in the rest.
        _room.value = Together.Room(code, hosting, name)
        val filter = buildJsonObject {
            put("kinds", JsonArray(listOf(JsonPrimitive(NostrEvent.KIND))))
            put("#t", JsonArray(listOf(JsonPrimitive(code.tag))))
            // Seconds, ten back from now: at 5,000,000 ms this is 5,000 − 10 = 4,990, so events
            // from just before joining still arrive.
            put("since", System.currentTimeMillis() / 1000 - 10)
        }
        // The session writes into the shared room flow and posts notices; the talk sink ignores
        // its second argument.
        val s = RoomSession(code, name, hosting, player(), relayPool(Together.RELAYS, filter),
            _room, ::notice, main, askToJoin,
            TalkSink { id, _, cfg, frames, done -> talk(id, cfg, frames, done) })
        s.start()
        session = s
        // The room can end without going through [leave], so clean up when the model's phase
        // lands on Ended, or a running call or recording keeps going.
        main.launch {
            // Suspends until the room is cleared or ended.
            _room.first { it == null || it.phase == Together.Phase.Ended }
            // The identity check keeps a watcher from an older session from ending a call in a
            // newer room; leave clears session before the room, so this is then a no-op.
            if (session === s) { endCall(); stopVoice() }
        }
    }

    /** Leave the room: stop any call or recording, stop the session, and hand the player back. */
    fun leave() {
        // endCall must come before stopVoice, which does nothing while a call is open.
        endCall()
        stopVoice()
        // Checked so leaving never opens the audio line just to stop it.
        if (voicePlayerLazy.isInitialized()) voicePlayer.stop()
        session?.stop(true)
        session = null
        _room.value = null
        // A guest's speed is the room's — back to yours now the room's over. A guest who was
        // holding their own queue steps back into it.
        Player.syncRate = 1f
        // Only when the queue hands back a saved position does playback resume there.
        PlayQueue.bringBack()?.let { Player.backToOwnQueue(it.positionMs) }
    }

    /** Host only: open or close the room for new joins. */
    fun setOpen(open: Boolean) = session?.setOpen(open)
    fun say(text: String) = session?.say(text)
    /** Suggest a pick to the room; false means it didn't go. */
    fun suggest(song: Song): Boolean = session?.suggest(song, _picksPlayNow.value) ?: false
    /** Pass a playback control through the room; false when there is no room or it doesn't take it. */
    fun intercept(control: Together.Control): Boolean = session?.intercept(control) ?: false

    /** Post a one-off message for the page. */
    internal fun notice(text: String) { _notices.tryEmit(text) }

    /** Plays incoming talk and clips — lazy, so the audio line opens only when first needed.
     *  Ducks the music while it plays. */
    private val voicePlayerLazy = lazy {
        // Publishes the clip id it reports as playing, so the page can show it.
        DesktopVoicePlayer(Player::duck).apply { onPlaying = { _playingClip.value = it } }
    }
    /**
     * Any use of this property, including stop on mute, initializes the player.
     */
    private val voicePlayer by voicePlayerLazy
    private val _talkMuted = MutableStateFlow(false)

    /** Whether incoming talk is muted. Remembered. */
    val talkMuted: StateFlow<Boolean> = _talkMuted.asStateFlow()

    private val _playingClip = MutableStateFlow<String?>(null)

    /** The clip that is playing, or null. */
    val playingClip: StateFlow<String?> = _playingClip.asStateFlow()

    /**
     * Saves the choice and, when muting, stops whatever talk is playing now.
     */
    fun setTalkMuted(on: Boolean) {
        _talkMuted.value = on
        prefs?.edit { putBoolean("talk_muted", on) }
        if (on) voicePlayer.stop()
    }

    /** Feed incoming talk to the player, unless talk is muted. */
    private fun talk(id: String, cfg: ByteArray, frames: List<ByteArray>, done: Boolean) {
        // Checked on each incoming piece, so unmuting takes effect from the next one.
        if (!_talkMuted.value) voicePlayer.talk(id, cfg, frames, done)
    }

    // ── voice ───────────────────────────────────────────────────────────────

    /** The microphone a recording opens — swappable for tests. */
    internal var microphone: () -> TargetDataLine = defaultMicrophone

    private val _recording = MutableStateFlow<Boolean?>(null) // null = not recording, else live?
    /** The recording in progress: null when none, else whether it's live. */
    val recording: StateFlow<Boolean?> = _recording.asStateFlow()

    private val _inCall = MutableStateFlow(false)
    /** Whether a call is open. */
    val inCall: StateFlow<Boolean> = _inCall.asStateFlow()
    private val _callMuted = MutableStateFlow(false)
    /** Whether the call's mic is muted. */
    val callMuted: StateFlow<Boolean> = _callMuted.asStateFlow()

    private val _speaking = MutableStateFlow(false)
    /** Whether you're speaking into the room right now. */
    val speaking: StateFlow<Boolean> = _speaking.asStateFlow()

    /** The recording or call in progress. */
    private var recorder: DesktopVoiceRecorder? = null
    /** The clip whose last piece clears the recording state; a clip started since takes over. */
    private var clipNow: String? = null

    /** A short random id for one clip. */
    private fun newClipId(): String = UUID.randomUUID().toString().take(12)

    /**
     * Returns false with no room, while a recorder is still running, or when the mic won't open.
     */
    fun startVoice(live: Boolean): Boolean {
        val s = session ?: return false
        if (recorder?.isRecording == true) return false
        val id = newClipId()
        // Pieces stream as they fill; the last one rides the release.
        var seq = 0
        val all = mutableListOf<ByteArray>()
        var cfg: ByteArray? = null
        // Live recordings pass 30_000 and clips 60_000; the callback gets a config (maybe null),
        // frames, a duration and a last flag.
        val r = DesktopVoiceRecorder(if (live) 30_000L else 60_000L, microphone = microphone) { pieceCfg, frames, ms, last ->
            main.launch {
                // Remembered so later pieces without their own config still send the last one
                // seen.
                if (pieceCfg != null) cfg = pieceCfg
                // Each clip piece also carries a toList copy of every frame so far; live pieces
                // send only the accumulation left empty.
                if (!live) all += frames  // the whole clip so far, sent along with each piece
                s.sendVoice(id, seq++, pieceCfg,
                    frames, ms, last, live,
                    all.toList(),
                    cfg)
                // The last piece clears recording state from the callback, not from stopVoice.
                if (last && clipNow == id) {
                    _recording.value = null
                    if (live) _speaking.value = false
                }
            }
        }
        if (!r.start()) {
            notice(NO_MICROPHONE)
            return false
        }
        recorder = r
        clipNow = id
        _recording.value = live
        if (live) _speaking.value = true
        return true
    }

    fun stopVoice() {
        // Leaves a call's recorder running; use endCall for that.
        if (_inCall.value) return   // a call is ended by endCall
        recorder?.stop(); recorder = null
    }

    /** Open a call: the mic streams to the room until [endCall]. */
    fun startCall(): Boolean {
        val s = session ?: return false
        if (recorder?.isRecording == true) return false
        // Each finished piece gets a new clip id and restarts seq at 0, so one call is a run of
        // separate clips.
        var id = newClipId()  // a fresh clip id after each finished piece
        var seq = 0
        _callMuted.value = false
        // The speaking callback is posted to main, so speaking is updated on the Swing scope.
        val r = DesktopVoiceRecorder(21_600_000L, true, { on ->
            main.launch { _speaking.value = on }
        }, microphone) { cfg, frames, ms, last ->
            val clip = id; val n = seq++
            if (last) { id = newClipId(); seq = 0 }
            // Call pieces are always live, with no accumulated frames or remembered config; clip
            // and n were captured before the reset.
            main.launch { s.sendVoice(clip, n, cfg, frames, ms, last, true, emptyList(), null) }
        }
        if (!r.start()) {
            notice(NO_MICROPHONE)
            return false
        }
        recorder = r
        _inCall.value = true
        return true
    }

    /** Mute or unmute the call's mic. */
    fun setCallMuted(on: Boolean) { _callMuted.value = on; recorder?.muted = on }
    /**
     * No-op outside a call, so it never stops an ordinary recording.
     */
    fun endCall() {
        if (!_inCall.value) return
        _inCall.value = false; _speaking.value = false
        recorder?.stop(); recorder = null
    }

    fun playClip(clip: Together.VoiceClip) {
        // A clip with no config is ignored.
        val cfg = clip.cfg ?: return
        voicePlayer.play(clip.id, cfg, clip.frames)
    }
}
