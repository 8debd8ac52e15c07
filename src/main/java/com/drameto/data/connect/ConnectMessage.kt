/*
 * Defines every message kind that devices exchange as one sealed, serializable hierarchy. A
 * decoder picks the subclass from the tag given by each @SerialName, so renaming a tag breaks
 * compatibility with peers that still send the old one. Every subclass repeats [from], [id] and
 * [sent] as constructor properties, so code can read them from any message without a cast. Any
 * property without a default must be present on decode; a missing one makes decoding throw. Only
 * the nullable ones may be absent.
 */
package com.drameto.data.connect

import com.drameto.data.history.PlayRecord
import com.drameto.data.library.SongRef
import com.drameto.data.model.QueueTier
import com.drameto.playback.QueueStore
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Messages exchanged between connected devices. Serialized polymorphically, each kind tagged by
 * its [SerialName]; every kind carries the sender ([from]), a message [id] and the [sent] time.
 */
@Serializable
sealed class ConnectMessage {
    /**
     * Abstract in the base, so it has no backing field of its own. It is serialized only through
     * each subclass's constructor override, so a new subclass must override all three common
     * properties.
     */
    abstract val from: String
    /**
     * Required on every kind: none of the subclasses give it a default, so a message lacking it
     * fails to decode whatever its tag.
     */
    abstract val id: String
    /**
     * Declared as a Long on every kind. Nothing in this hierarchy fixes its unit or clock.
     */
    abstract val sent: Long

    /**
     * Handshake: the sender's display [name], device [kind], [app] version and its keys ([x],
     * [kem]). [n] is optional and left off the wire when null.
     */
    @Serializable
    @SerialName("hello")
    data class Hello(
        override val from: String,
        override val id: String,
        override val sent: Long,
        val name: String,
        val kind: DeviceKind,
        val app: String,
        val x: String,
        val kem: String,
        val n: Long? = null,
    ) : ConnectMessage()

    /** Playback snapshot of the sending device. Nullable fields are left off the wire when null. */
    @Serializable
    @SerialName("state")
    data class State(
        override val from: String,
        override val id: String,
        override val sent: Long,
        val playing: Boolean,
        val song: SongRef? = null,
        val positionMs: Long,
        val at: Long,
        val durationMs: Long? = null,
        val volume: Float,
        val index: Int,
        val count: Int,
        val shuffle: Boolean,
        val repeat: Int,
        val epoch: Long,
        val refused: String? = null,
        val busy: String? = null,
        val quality: String? = null,
        val episode: EpisodeState? = null,
    ) : ConnectMessage()

    /**
     * Carries only the three common fields. Its meaning comes entirely from the "synced" tag,
     * which makes it decodable from the smallest payload of any kind except [Bye].
     */
    @Serializable
    @SerialName("synced")
    data class Synced(
        override val from: String,
        override val id: String,
        override val sent: Long,
    ) : ConnectMessage()

    /**
     * Unlike [Hello] and [Ack], none of the extra fields here has a default. A payload missing any
     * of [n], [to], [x], [ct] or [wrapped] is rejected rather than filled with null.
     */
    @Serializable
    @SerialName("epoch")
    data class Epoch(
        override val from: String,
        override val id: String,
        override val sent: Long,
        val n: Long,
        val to: String,
        val x: String,
        val ct: String,
        val wrapped: String,
    ) : ConnectMessage()

    /** Addressed to the device named by [to]. */
    @Serializable
    @SerialName("pull")
    data class Pull(
        override val from: String,
        override val id: String,
        override val sent: Long,
        val to: String,
    ) : ConnectMessage()

    /**
     * A remote [action] addressed to the device named by [to]; the optional arguments are left
     * off the wire when null.
     */
    @Serializable
    @SerialName("command")
    data class Command(
        override val from: String,
        override val id: String,
        override val sent: Long,
        val to: String,
        val action: String,
        val positionMs: Long? = null,
        val value: Float? = null,
        val target: String? = null,
        val index: Int? = null,
        @SerialName("toIndex")
        val toIndex: Int? = null,
        val songId: String? = null,
        val songs: List<SongRef>? = null,
    ) : ConnectMessage()

    /** Hands the saved [place] over to the device named by [to]. */
    @Serializable
    @SerialName("transfer")
    data class Transfer(
        override val from: String,
        override val id: String,
        override val sent: Long,
        val to: String,
        val place: QueueStore.Saved,
        val play: Boolean,
    ) : ConnectMessage()

    /**
     * Unlike [Transfer], it has no [to] field, so it names no receiving device. Its [play] is an
     * optional [PlayRecord], whereas [Transfer.play] is a required Boolean under the same field
     * name.
     */
    @Serializable
    @SerialName("place")
    data class Place(
        override val from: String,
        override val id: String,
        override val sent: Long,
        val place: QueueStore.Saved,
        val play: PlayRecord? = null,
    ) : ConnectMessage()

    /**
     * [first] and [songs] are required. [tiers] may be absent, in which case the decoded value is
     * null and code reading it must handle that.
     */
    @Serializable
    @SerialName("queue")
    data class Queue(
        override val from: String,
        override val id: String,
        override val sent: Long,
        val first: Int,
        val songs: List<SongRef>,
        val tiers: List<QueueTier>? = null,
    ) : ConnectMessage()

    /** [missed] is optional and left off the wire when null. */
    @Serializable
    @SerialName("ack")
    data class Ack(
        override val from: String,
        override val id: String,
        override val sent: Long,
        val n: Long,
        val x: String,
        val kem: String,
        val missed: Boolean? = null,
    ) : ConnectMessage()

    @Serializable
    @SerialName("bye")
    data class Bye(
        override val from: String,
        override val id: String,
        override val sent: Long,
    ) : ConnectMessage()
}
