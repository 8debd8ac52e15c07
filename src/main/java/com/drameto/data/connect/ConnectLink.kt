/*
 * Keeps one authenticated WebSocket to the relay open for as long as the link is started, and
 * publishes its state through status and the frames it reads through events. start launches a loop
 * that draws a ticket, opens a socket with it, waits until that socket ends, classifies why it
 * ended, and then either reconnects at once or waits on a backoff. Socket callbacks run on
 * transport threads and report back only through a CompletableDeferred, the status flow and an
 * unbounded channel. tryNow cuts a backoff short, and stop cancels the loop and closes the current
 * socket.
 */
package com.drameto.data.connect

import com.drameto.data.sync.ApiError
import com.drameto.data.sync.ConnectTicket
import com.drameto.data.sync.NotSignedIn
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** A self-reconnecting WebSocket link to the relay. Every connect (and retry) first draws a fresh ticket through
 *  [ticket] and sends it in `Authorization` with a `Klang-Ticket ` prefix. [events] survive a reconnect. */
class ConnectLink internal constructor(
    private val url: String,
    private val ticket: suspend () -> ConnectTicket,
    client: OkHttpClient,
    parent: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Injectable for tests; production opens a real OkHttp socket. */
    open: ((Request, WebSocketListener) -> WebSocket)? = null,
) : ConnectLinkHandle {
    /** The caller's client with OkHttp's ping interval set to [PING_SECONDS]. */
    internal val wsClient = client.newBuilder().pingInterval(PING_SECONDS, TimeUnit.SECONDS).build()

    private val opener: (Request, WebSocketListener) -> WebSocket =
        open ?: { request, listener -> wsClient.newWebSocket(request, listener) }
    private val scope = parent

    private val _status = MutableStateFlow<LinkStatus>(LinkStatus.Off)
    override val status: StateFlow<LinkStatus> = _status.asStateFlow()

    /** Unbounded, so a trySend from a transport thread never drops an event. */
    private val inbox = Channel<RelayEvent>(Channel.UNLIMITED)
    // receiveAsFlow shares one channel, so with several collectors each event goes to only one of
    // them.
    override val events: Flow<RelayEvent> = inbox.receiveAsFlow()

    /** The current socket, if any. */
    @Volatile
    private var socket: WebSocket? = null
    private var loop: Job? = null
    // Conflated, so any number of tryNow calls during one wait wake the loop once.
    private val wake = Channel<Unit>(Channel.CONFLATED)
    // Index into NETWORK_BACKOFF_MS; reset by start and by every successful open.
    private var networkTries = 0
    // Index into SERVER_BACKOFF_MS, with the same resets as networkTries.
    private var serverTries = 0
    /** A refused pass is retried once right away; a second refusal backs off as a server problem. */
    private var passRetried = false

    // Does nothing while a loop is running, so repeated calls never start a second connect loop.
    override fun start() {
        if (loop?.isActive == true) return
        networkTries = 0
        serverTries = 0
        loop = scope.launch { run() }
    }

    // Closed is only emitted when a socket existed, so readers get no Closed event for a link that
    // was never connected.
    override fun stop() {
        loop?.cancel()
        loop = null
        val s = socket
        socket = null
        s?.let {
            it.close(1000, "bye")
            // Tell readers the link is gone.
            inbox.trySend(RelayEvent.Closed)
        }
        _status.value = LinkStatus.Off
    }

    override fun tryNow() { wake.trySend(Unit) }

    // Returns false unless the link is Online and a socket is present; otherwise it reports
    // whether OkHttp queued the frame.
    override fun send(text: String): Boolean {
        if (_status.value != LinkStatus.Online) return false
        return socket?.send(text) ?: false
    }

    private suspend fun run() {
        while (true) {
            // Unavailable stays visible through later attempts until an open sets Online, so a
            // server outage is not masked by Connecting.
            if (_status.value != LinkStatus.Unavailable) _status.value = LinkStatus.Connecting
            val pass = try {
                ticket()
            } catch (_: ApiError.Unavailable) {
                // Not something retrying fixes: go dark.
                _status.value = LinkStatus.Off
                return
            } catch (_: ApiError.Unauthorized) {
                // Not something waiting fixes.
                _status.value = LinkStatus.Refused; return
            } catch (_: NotSignedIn) {
                _status.value = LinkStatus.Refused; return
            } catch (_: ApiError.Network) {
                // Ticket fetch failures are graded like socket endings, so each one advances the
                // matching backoff.
                waitFor(End.Network); continue
            } catch (_: ApiError) {
                waitFor(End.Server); continue
            }
            // Expired and Refresh reconnect at once with a fresh ticket; the first PassRefused
            // does too, and a second one before the next successful open backs off as Server.
            when (val end = connectOnce(pass)) {
                End.Expired, End.Refresh -> {}
                End.PassRefused -> if (!passRetried) passRetried = true else waitFor(End.Server)
                else -> waitFor(end)
            }
        }
    }

    // Picks the next delay from the matching table and clamps the index to the last entry: with
    // serverTries at 0 the wait is 60 s, and from the fourth server wait onward it is always 15
    // min.
    private suspend fun waitFor(end: End) {
        val ms = if (end == End.Server) {
            _status.value = LinkStatus.Unavailable
            SERVER_BACKOFF_MS[serverTries.coerceAtMost(SERVER_BACKOFF_MS.lastIndex)].also { serverTries++ }
        } else {
            if (_status.value != LinkStatus.Unavailable) _status.value = LinkStatus.Connecting
            NETWORK_BACKOFF_MS[networkTries.coerceAtMost(NETWORK_BACKOFF_MS.lastIndex)].also { networkTries++ }
        }
        // Drops a wake left over from before this wait, so a stale tryNow cannot skip the backoff.
        wake.tryReceive()
        select<Unit> {
            wake.onReceive { /* tryNow woke us; retry now */ }
            onTimeout(ms) { /* backoff elapsed */ }
        }
    }

    /** Open one socket and ride it until it ends; the returned [End] says why. */
    private suspend fun connectOnce(pass: ConnectTicket): End {
        // Lets onFailure tell a handshake rejection apart from a drop after the socket opened.
        val opened = AtomicBoolean(false)
        val done = CompletableDeferred<End>()
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened.set(true)
                networkTries = 0
                serverTries = 0
                passRetried = false
                _status.value = LinkStatus.Online
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                parse(text)?.let { inbox.trySend(it) }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Both close callbacks complete the same deferred, and only the first outcome
                // counts, because complete ignores later calls.
                done.complete(endFor(code, reason)); webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                done.complete(endFor(code, reason))
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure before opening with an HTTP response is graded by its status, not as a drop.
                val code = response?.code
                // For example, an HTTP 403 on the handshake gives PassRefused, a 502 gives Server,
                // and a failure after onOpen gives Network.
                done.complete(
                    when {
                        // 401/403 = the pass; any other status = the server; no response = reachability.
                        !opened.get() && response != null ->
                            if (code == 401 || code == 403) End.PassRefused else End.Server
                        else -> End.Network
                    }
                )
            }
        }
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Klang-Ticket ${pass.ticket}")
            .build()
        // Published right away so send and stop can reach the socket while the handshake is still
        // running.
        val ws = opener(request, listener)
        socket = ws
        // Rotate one window before the pass dies — not on the dot.
        val refreshIn = (pass.expiresAt - REFRESH_BEFORE_MS - clock()).coerceIn(MIN_REFRESH_MS, MAX_REFRESH_MS)
        return try {
            // On timeout the link closes the socket itself and reports Refresh, so run reconnects
            // with no backoff.
            withTimeoutOrNull(refreshIn) { done.await() }
                ?: End.Refresh.also { ws.close(1000, "new pass") }   // client-side rotation is a clean end, not a drop
        } finally {
            // Only clears the field if it still holds this socket.
            // Tell readers the link is gone, even when cancelled, unless stop took the socket and
            // told them already.
            if (socket === ws) { socket = null; if (opened.get()) inbox.trySend(RelayEvent.Closed) }
        }
    }

    private enum class End { Network, Server, Expired, Refresh, PassRefused }

    /** Map a close to its outcome. Rotation is NOT here — the timeout ends that case in [connectOnce], client-side. */
    private fun endFor(code: Int, reason: String): End = when {
        // Expired and revoked passes lead to an immediate reconnect with a new ticket.
        code == CLOSE_EXPIRED || code == CLOSE_REVOKED -> End.Expired
        // Closed for joining too fast: reconnect on the network backoff, not the server one.
        code == CLOSE_LIMIT && reason == REASON_TOO_FAST -> End.Network
        code == CLOSE_LIMIT -> End.Server
        else -> End.Network   // anything else: just reconnect, fresh pass
    }

    /** Decode one inbound frame. Drops what it cannot read rather than inventing an event. */
    private fun parse(text: String): RelayEvent? {
        // Non-JSON frames and JSON that is not an object are dropped.
        val o = try {
            Json.parseToJsonElement(text).jsonObject
        } catch (_: Exception) {
            return null
        }
        // Every event needs a numeric t; a frame without one is dropped.
        val t = (o["t"] as? JsonPrimitive)?.longOrNull ?: return null
        fun str(k: String) = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        // Keys are checked in this order, so a frame that carries both you and conn becomes You; a
        // conn frame without a string data field is dropped.
        return when {
            str("you") != null -> RelayEvent.You(str("you")!!, t)
            str("left") != null -> RelayEvent.Left(str("left")!!, t)
            str("kept") != null -> RelayEvent.Kept(str("kept")!!, t)
            str("conn") != null -> RelayEvent.Message(str("conn")!!, t, str("data") ?: return null)
            else -> null
        }
    }

    companion object {
        /**
         * Passed to OkHttp as its ping interval, so pings keep idle sockets alive and reveal dead
         * ones.
         */
        const val PING_SECONDS = 30L
        /** Refresh one window before the pass expires, never on the dot. */
        const val REFRESH_BEFORE_MS = 10 * 60 * 1000L

        /** WS close codes — NOT HTTP-shaped. */
        const val CLOSE_EXPIRED = 4001
        const val CLOSE_REVOKED = 4003
        /** RFC 6455 POLICY_VIOLATION; a [REASON_TOO_FAST] reason sets it apart from other such closes. */
        const val CLOSE_LIMIT = 1008
        const val REASON_TOO_FAST = "too fast"

        /**
         * Short steps for reachability problems, where recovery is usually quick.
         */
        val NETWORK_BACKOFF_MS = longArrayOf(1_000, 2_000, 5_000, 15_000)
        /**
         * Minutes-long steps, so a failing server is not hammered.
         */
        val SERVER_BACKOFF_MS = longArrayOf(60_000, 2 * 60_000, 5 * 60_000, 15 * 60_000)

        /**
         * The floor keeps a short-lived pass from forcing rapid reconnect cycles, and the ceiling
         * limits how long one socket is kept.
         */
        const val MIN_REFRESH_MS = 5 * 60 * 1000L
        const val MAX_REFRESH_MS = 50 * 60 * 1000L
    }
}
