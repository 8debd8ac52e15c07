/*
 * The common face of Klang Together: the room in play, the one-off notices, what part this device
 * plays in the room, the relays rooms run over and the small types the room model is made of. The
 * platform holder (DesktopTogether) owns the session and writes into the flows held here, so code
 * that only needs to know about the room does not reach into the platform package.
 */
package com.drameto.data.together

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Shared-listening rooms, as the rest of the app sees them. */
object Together {
    /**
     * The Nostr-style relays a room runs over. The system property klang.together.relays (a comma
     * list) points rooms elsewhere.
     */
    val RELAYS: List<String> =
        System.getProperty("klang.together.relays")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: listOf("wss://relay.example/v1/together")

    /** Written by the platform holder only. */
    internal val roomState = MutableStateFlow<Room?>(null)
    internal val noticeFlow = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /** The room in play, or null. */
    val room: StateFlow<Room?> = roomState.asStateFlow()

    /** One-off messages for whatever shows the room. */
    val notices: Flow<String> = noticeFlow.asSharedFlow()

    /** This device's part in the room in play. */
    val membership: StateFlow<Membership> = roomState
        .map { Membership(roleOf(it)) }
        .stateIn(CoroutineScope(SupervisorJob() + Dispatchers.Default), SharingStarted.Eagerly, Membership(Role.NONE))

    private fun roleOf(r: Room?) = when {
        r == null || r.phase == Phase.Ended -> Role.NONE
        r.hosting -> Role.HOST
        else -> Role.GUEST
    }

    enum class Role { NONE, HOST, GUEST }

    data class Membership(val role: Role)

    /** Where a room stands. */
    enum class Phase { Connecting, FindingHost, Waiting, Live, Ended }

    /**
     * One room as this device sees it. [peers] is the number of relays reached; [following] is
     * true while this device's player plays the room.
     */
    data class Room(
        val code: RoomCode,
        val hosting: Boolean,
        val name: String,
        val phase: Phase = Phase.Connecting,
        val peers: Int = 0,
        val following: Boolean = false,
        val members: List<Member> = emptyList(),
        /** People waiting to be let in (hosts only). */
        val waiting: List<Member> = emptyList(),
        val open: Boolean = true,
        val chat: List<Line> = emptyList(),
        val clips: List<VoiceClip> = emptyList(),
    )

    /** One chat line. */
    data class Line(val from: String, val text: String, val at: Long)

    /** A recorded voice clip: AAC [frames] with their decoder config [cfg]. */
    data class VoiceClip(
        val id: String,
        val cfg: ByteArray?,
        val frames: List<ByteArray>,
        val from: String = "",
        val durationMs: Long = 0L,
    )

    /** A playback control the room may take over. */
    sealed interface Control {
        data object Toggle : Control
        data object Next : Control
        data object Previous : Control
        data class SeekTo(val ms: Long) : Control
    }
}
