/*
 * Stand-in for the two relays the app talks to, which can't be reached from here:
 *  - the Klang Connect relay (path /v1/connect): a blind hub per account. The upgrade needs
 *    "Authorization: Klang-Ticket <ticket>" (else 401); tickets sharing the text before the first
 *    "." are one account. A socket first gets {"you":conn,"t":ms}; every frame it sends goes to the
 *    account's other sockets as {"conn":sender,"data":frame,"t":ms}; a socket that closes is
 *    announced as {"left":conn,"t":ms}.
 *  - a Nostr-style relay (any other path), NIP-01 subset: ["REQ",sub,filter] (kinds, #t, since)
 *    answered with EOSE, ["EVENT",event] answered with OK and forwarded to matching subscriptions,
 *    ["CLOSE",sub]. Nothing is stored (room events are ephemeral).
 * A plain RFC 6455 server on loopback. Run: LocalRelayKt [port] (default 8788), then start the app
 * with -Dklang.connect.url=ws://127.0.0.1:8788/v1/connect -Dklang.together.relays=ws://127.0.0.1:8788/
 */
package stubs.relay

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Serves WebSocket connections on loopback, one thread per socket. serve reads the HTTP upgrade,
 * then unmasks frames and passes every finished text message on: to fanOut for a /v1/connect
 * socket with a ticket, otherwise to nostr. The shared state is accounts and subs, and both drop a
 * socket when its connection ends.
 */
class LocalRelay(port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    private val ids = AtomicInteger()
    private val accounts = ConcurrentHashMap<String, MutableSet<Peer>>()
    private val subs = ConcurrentHashMap<Peer, MutableMap<String, JsonObject>>()

    inner class Peer(private val socket: Socket) {
        val conn = "c" + ids.incrementAndGet()
        private val out: OutputStream = socket.getOutputStream()

        @Synchronized fun send(text: String, opcode: Int = 1) = runCatching {
            val b = text.toByteArray()
            out.write(0x80 or opcode)
            when {
                b.size < 126 -> out.write(b.size)
                b.size < 65536 -> { out.write(126); out.write(b.size shr 8); out.write(b.size and 0xff) }
                else -> { out.write(127); for (i in 7 downTo 0) out.write(((b.size.toLong() shr (8 * i)) and 0xff).toInt()) }
            }
            out.write(b); out.flush()
        }.isSuccess

        fun close() = runCatching { socket.close() }
    }

    init {
        Thread({ while (!server.isClosed) runCatching { server.accept() }.getOrNull()?.let { s -> Thread { serve(s) }.apply { isDaemon = true }.start() } }, "local-relay").apply { isDaemon = true }.start()
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val head = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        val path = head.firstOrNull()?.split(" ")?.getOrNull(1) ?: return socket.close()
        val headers = head.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val key = headers["sec-websocket-key"] ?: return socket.close()
        val connect = path.startsWith("/v1/connect")
        val ticket = headers["authorization"]?.removePrefix("Klang-Ticket ")?.takeIf { connect && it != headers["authorization"] && it.isNotBlank() }
        if (connect && ticket == null) {
            socket.getOutputStream().write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return socket.close()
        }
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
        )
        socket.getOutputStream().write(
            "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray(),
        )
        val peer = Peer(socket)
        val group = ticket?.substringBefore('.')
        if (group != null) {
            accounts.getOrPut(group) { ConcurrentHashMap.newKeySet() } += peer
            peer.send(buildJsonObject { put("you", peer.conn); put("t", System.currentTimeMillis()) }.toString())
        }
        try {
            val message = ByteArrayOutputStream()
            while (true) {
                val b0 = input.readUnsignedByte()
                val b1 = input.readUnsignedByte()
                var len = (b1 and 0x7f).toLong()
                if (len == 126L) len = input.readUnsignedShort().toLong() else if (len == 127L) len = input.readLong()
                // Unmasked client frames are accepted here, while RFC 6455 has a server close the
                // connection on them.
                val mask = if (b1 and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
                val data = ByteArray(len.toInt()).also { input.readFully(it) }
                mask?.let { m -> for (i in data.indices) data[i] = (data[i].toInt() xor m[i % 4].toInt()).toByte() }
                when (b0 and 0x0f) {
                    8 -> { peer.send(String(data), 8); break }
                    9 -> peer.send(String(data), 10)
                    0, 1 -> {
                        message.write(data)
                        if (b0 and 0x80 != 0) {
                            val text = message.toString(Charsets.UTF_8); message.reset()
                            if (group != null) fanOut(group, peer, text) else nostr(peer, text)
                        }
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            subs.remove(peer)
            if (group != null) {
                accounts[group]?.remove(peer)
                accounts[group]?.forEach { it.send(buildJsonObject { put("left", peer.conn); put("t", System.currentTimeMillis()) }.toString()) }
            }
            peer.close()
        }
    }

    private fun fanOut(group: String, from: Peer, text: String) {
        val frame = buildJsonObject { put("conn", from.conn); put("data", text); put("t", System.currentTimeMillis()) }.toString()
        accounts[group]?.filter { it !== from }?.forEach { it.send(frame) }
    }

    private fun nostr(peer: Peer, text: String) {
        val a = runCatching { Json.parseToJsonElement(text).jsonArray }.getOrNull() ?: return
        when (a.getOrNull(0)?.jsonPrimitive?.content) {
            "REQ" -> {
                val sub = a[1].jsonPrimitive.content
                subs.getOrPut(peer) { ConcurrentHashMap() }[sub] = a.getOrNull(2)?.jsonObject ?: JsonObject(emptyMap())
                // EOSE is sent at once because nothing is stored, whereas a NIP-01 relay first
                // sends the stored events that match.
                peer.send(JsonArray(listOf(JsonPrimitive("EOSE"), JsonPrimitive(sub))).toString())
            }
            "CLOSE" -> subs[peer]?.remove(a[1].jsonPrimitive.content)
            "EVENT" -> {
                val e = a[1].jsonObject
                // Every event is acknowledged as accepted with no check of its id or signature,
                // which a NIP-01 relay verifies.
                peer.send(JsonArray(listOf(JsonPrimitive("OK"), e["id"] ?: JsonPrimitive(""), JsonPrimitive(true), JsonPrimitive(""))).toString())
                for ((p, m) in subs) for ((sub, f) in m) if (matches(f, e)) {
                    p.send(JsonArray(listOf(JsonPrimitive("EVENT"), JsonPrimitive(sub), e)).toString())
                }
            }
        }
    }

    /**
     * Only kinds, #t and since are tested. The NIP-01 filters ids, authors, until, limit and other
     * tags are ignored, so such a filter matches more here.
     */
    private fun matches(f: JsonObject, e: JsonObject): Boolean {
        val kinds = f["kinds"]?.jsonArray?.map { it.jsonPrimitive.content }
        if (kinds != null && e["kind"]?.jsonPrimitive?.content !in kinds) return false
        val tags = f["#t"]?.jsonArray?.map { it.jsonPrimitive.content }
        val eventTags = e["tags"]?.jsonArray?.mapNotNull { t -> t.jsonArray.takeIf { it.size > 1 && it[0].jsonPrimitive.content == "t" }?.get(1)?.jsonPrimitive?.content }.orEmpty()
        if (tags != null && eventTags.none { it in tags }) return false
        val since = f["since"]?.jsonPrimitive?.long
        return since == null || (e["created_at"]?.jsonPrimitive?.long ?: 0) >= since
    }

    private fun readLine(input: DataInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }

    override fun close() = server.close()
}

fun main(args: Array<String>) {
    val relay = LocalRelay(args.firstOrNull()?.toIntOrNull() ?: 8788)
    println("Local relay on ws://127.0.0.1:${relay.port} (/v1/connect = Connect, any other path = rooms)")
    Thread.currentThread().join()
}
