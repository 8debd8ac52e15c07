/*
 * Tracks internet reachability by timing a TCP connect to the music service's port 443 (or the
 * server the klang.innertube.host setting names) and publishing the latest
 * answer through a state flow that starts optimistic. Both the background ticker and a one-off
 * recheck go through check, which runs the swappable probe and stores its result.
 */
package com.drameto.desktop.play

import com.drameto.data.innertube.Innertube
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app's internet state. The probe opens a TCP socket and can block for seconds,
 * so it runs off the caller's thread: callers read the cached [now], refreshed every
 * 15 s once [start] has been called, or right away through [recheck].
 */
object Online {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _now = MutableStateFlow(true)
    val now: StateFlow<Boolean> = _now.asStateFlow()

    /** Blocking probe, reroutable in tests. */
    @Volatile
    internal var probe: () -> Boolean = {
        try {
            // The service's host, or the server the klang.innertube.host setting points at.
            val target = Innertube.override()?.let { URI(it) }
            val host = InetAddress.getByName(target?.host ?: "music.youtube.com")
            Socket().use {
                // The three-second connect timeout limits how long a single probe can hold its IO
                // thread.
                it.connect(InetSocketAddress(host, target?.port?.takeIf { p -> p > 0 } ?: 443), 3000)
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    @Volatile
    private var started = false

    /** Idempotent: keeps one 15 s ticker running off the caller's scope. */
    fun start() {
        if (started) return
        started = true
        // check runs before the first delay, so starting probes at once and then every 15 s;
        // SupervisorJob keeps a failing child from cancelling the scope.
        scope.launch { while (true) { check(); delay(15_000) } }
    }

    /** Run one probe right now instead of waiting for the next tick. */
    fun recheck() {
        scope.launch { check() }
    }

    /** One probe, on the caller's thread. */
    fun check(): Boolean = probe().also { _now.value = it }
}
