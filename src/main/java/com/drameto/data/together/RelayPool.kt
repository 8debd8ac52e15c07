/*
 * The room transport over a set of Nostr-style relays: one WebSocket per relay, each subscribed
 * with the room's filter (["REQ", sub, filter]). Events that arrive (["EVENT", sub, event]) are
 * checked (id and signature), deduplicated across relays and handed on; publish sends
 * ["EVENT", event] to every relay that is up. A relay that drops is dialled again after a backoff.
 */
package com.drameto.data.together

import com.drameto.data.Http
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class RelayPool(
    private val urls: List<String>,
    private val filter: JsonObject,
    private val client: OkHttpClient = Http.client,
) : RoomTransport {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val sub = UUID.randomUUID().toString().take(16)
    private val open = ConcurrentHashMap<String, WebSocket>()
    private val _connected = MutableStateFlow(0)
    override val connected: StateFlow<Int> = _connected.asStateFlow()
    private val _events = MutableSharedFlow<NostrEvent>(extraBufferCapacity = 256)
    override val events: SharedFlow<NostrEvent> = _events.asSharedFlow()

    /** Ids already handed on, oldest first, so the same event from two relays passes once. */
    private val seen = object : LinkedHashMap<String, Unit>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>?) = size > SEEN_MAX
    }

    override fun start() {
        urls.forEach { url -> scope.launch { dial(url) } }
    }

    private suspend fun dial(url: String) {
        var tries = 0
        while (true) {
            val done = CompletableDeferred<Unit>()
            val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    tries = 0
                    open[url] = webSocket
                    _connected.value = open.size
                    webSocket.send(JsonArray(listOf(JsonPrimitive("REQ"), JsonPrimitive(sub), filter)).toString())
                }
                override fun onMessage(webSocket: WebSocket, text: String) { receive(text) }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); done.complete(Unit) }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { done.complete(Unit) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { done.complete(Unit) }
            })
            try {
                done.await()
            } finally {
                if (open.remove(url, ws)) _connected.value = open.size
                // Closed, not cancelled: a cancel would drop what close() still has queued (a Bye, the CLOSE).
                ws.close(1000, null)
            }
            delay(BACKOFF_MS[tries.coerceAtMost(BACKOFF_MS.lastIndex)])
            tries++
        }
    }

    /** Hands on a valid, first-seen event of our subscription; anything else is dropped. */
    internal fun receive(text: String) {
        val frame = runCatching { Json.parseToJsonElement(text).jsonArray }.getOrNull() ?: return
        if (frame.size < 3 || frame[0].jsonPrimitive.content != "EVENT" || frame[1].jsonPrimitive.content != sub) return
        val e = runCatching { NostrEvent.fromJson(frame[2].jsonObject) }.getOrNull() ?: return
        if (!e.verify()) return
        val fresh = synchronized(seen) { seen.put(e.id, Unit) == null }
        if (fresh) _events.tryEmit(e)
    }

    override fun publish(event: NostrEvent): Boolean {
        val text = JsonArray(listOf(JsonPrimitive("EVENT"), event.toJson())).toString()
        synchronized(seen) { seen[event.id] = Unit }
        return open.values.map { it.send(text) }.any { it }
    }

    override fun close() {
        open.values.forEach { ws ->
            ws.send(JsonArray(listOf(JsonPrimitive("CLOSE"), JsonPrimitive(sub))).toString())
            ws.close(1000, "bye")
        }
        open.clear()
        _connected.value = 0
        scope.cancel()
    }

    private companion object {
        const val SEEN_MAX = 2_000
        val BACKOFF_MS = longArrayOf(1_000, 2_000, 5_000, 15_000)
    }
}
