/*
 * Every message a room carries, as one sealed serializable hierarchy tagged by "type". Lobby
 * messages (hello, wait, admit, reject) are the only ones that may travel under the code key,
 * since whoever knows the code can read them; everything else travels under the room key.
 * Addressed messages name the member's relay public key in [to].
 */
package com.drameto.data.together

import com.drameto.data.library.SongRef
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
sealed class Msg {
    /** A guest asks in, announcing its X25519 and sntrup761 public keys. */
    @Serializable @SerialName("hello")
    data class Hello(val name: String, val x: String? = null, val kem: String? = null) : Msg()

    /** The host holds the guest at the door until it approves. */
    @Serializable @SerialName("wait")
    data class Wait(val to: String) : Msg()

    /** The room key, wrapped to the guest's announced keys. */
    @Serializable @SerialName("admit")
    data class Admit(val to: String = "", val x: String? = null, val ct: String? = null, val key: String) : Msg()

    /** Turned away or removed. */
    @Serializable @SerialName("reject")
    data class Reject(val to: String) : Msg()

    /** A guest's fresh keys for the next re-key. */
    @Serializable @SerialName("keys")
    data class Keys(val epoch: Int, val x: String, val kem: String) : Msg()

    /** The host's playback: [pos] at host time [at], on [index] of [queue]. */
    @Serializable @SerialName("state")
    data class State(
        val playing: Boolean,
        val pos: Long,
        val at: Long,
        val index: Int = 0,
        val queue: List<SongRef> = emptyList(),
    ) : Msg()

    /** Who is in the room, as the host sees it. */
    @Serializable @SerialName("members")
    data class Members(val list: List<Member>) : Msg()

    /** A guest's sign of life, carrying its clock for the host to echo. */
    @Serializable @SerialName("here")
    data class Here(val sentAt: Long) : Msg()

    /** The host's echo of [Here], stamped with the host's clock. */
    @Serializable @SerialName("echo")
    data class Echo(val to: String, val sentAt: Long, val hostAt: Long) : Msg()

    @Serializable @SerialName("chat")
    data class Chat(val name: String, val text: String) : Msg()

    /** A guest's pick for the host's queue. */
    @Serializable @SerialName("pick")
    data class Pick(val name: String, val song: SongRef, val playNow: Boolean) : Msg()

    /** One piece of talk or a whole clip: base64 AAC frames and config. */
    @Serializable @SerialName("voice")
    data class Voice(
        val id: String,
        val seq: Int,
        val name: String,
        val cfg: String? = null,
        val frames: List<String>,
        val durationMs: Long,
        val last: Boolean,
        val live: Boolean,
    ) : Msg()

    /** A member leaves; from the host it ends the room. */
    @Serializable @SerialName("bye")
    data object Bye : Msg()

    companion object {
        private val json = Json { classDiscriminator = "type"; ignoreUnknownKeys = true }

        fun encode(m: Msg): String = json.encodeToString(serializer(), m)

        /** Null for anything that is not a message. */
        fun decode(text: String): Msg? = runCatching { json.decodeFromString(serializer(), text) }.getOrNull()

        /** Whether [m] may travel under the code key. */
        fun inLobby(m: Msg): Boolean = m is Hello || m is Wait || m is Admit || m is Reject
    }
}
