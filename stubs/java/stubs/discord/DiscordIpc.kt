/*
 * Stand-in for the Discord desktop client's local RPC socket that com.drameto.desktop.DiscordPresence
 * talks to: a unix socket named discord-ipc-0 in the folder where the code looks for it on Linux
 * ($XDG_RUNTIME_DIR, else $TMPDIR, else /tmp). Frames are the client's: a little-endian opcode and
 * length, then JSON. It answers from what it is sent:
 *   handshake (op 0) {v: 1, client_id}  READY with the signed-in user, or a close (op 2, code 4000)
 *                                        for a client_id that isn't a 17-20 digit application id
 *   frame (op 1) SET_ACTIVITY            the activity back under the same nonce (JSON null clears
 *                                        it), printed as it arrives; an activity without a pid or
 *                                        details, or any other command, is an ERROR event
 *   ping (op 3)                          pong (op 4) with the same payload
 *   close (op 2)                         ends the connection
 * Standalone (folder, user; defaults as above and "klang"):
 *   mvn -B -q exec:java -Dmain.class=stubs.discord.DiscordIpcKt
 * Tests start it in-process with DiscordIpc.start(folder) and point DiscordPresence.searchRoots there.
 */
package stubs.discord

import java.io.File
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import org.json.JSONObject

/** A listening socket; [activities] holds every activity set, JSON null for a cleared one. */
class DiscordIpc private constructor(private val server: ServerSocketChannel, val socket: File, val user: String) : AutoCloseable {
    val activities: MutableList<Any> = java.util.concurrent.CopyOnWriteArrayList()

    override fun close() {
        server.close()
        socket.delete()
    }

    private fun serve(client: SocketChannel) = client.use {
        var handshaken = false
        while (true) {
            val head = read(client, 8) ?: return
            val op = head.int
            val body = JSONObject(String(read(client, head.int)?.array() ?: return))
            when {
                op == 0 -> {
                    val app = body.optString("client_id")
                    if (body.optInt("v") != 1 || !app.matches(Regex("[0-9]{17,20}"))) {
                        return write(client, 2, JSONObject().put("code", 4000).put("message", "Invalid Client ID"))
                    }
                    handshaken = true
                    println("Discord stand-in: application $app connected")
                    write(client, 1, JSONObject().put("cmd", "DISPATCH").put("evt", "READY").put("nonce", JSONObject.NULL).put("data", JSONObject()
                        .put("v", 1).put("config", JSONObject().put("cdn_host", "cdn.discordapp.com").put("environment", "production"))
                        .put("user", JSONObject().put("id", "1" + "%017d".format(user.hashCode().toLong() and 0xffffffffL))
                            .put("username", user).put("global_name", user).put("discriminator", "0").put("bot", false))))
                }
                op == 2 || !handshaken -> return
                op == 3 -> write(client, 4, body)
                else -> write(client, 1, answer(body))
            }
        }
    }

    private fun answer(frame: JSONObject): JSONObject {
        val nonce = frame.opt("nonce") ?: JSONObject.NULL
        val args = frame.optJSONObject("args")
        val activity = args?.opt("activity")
        fun error(message: String) = JSONObject().put("cmd", frame.optString("cmd")).put("evt", "ERROR").put("nonce", nonce)
            .put("data", JSONObject().put("code", 4000).put("message", message))
        if (frame.optString("cmd") != "SET_ACTIVITY") return error("Unknown command: ${frame.optString("cmd")}")
        if (args == null || !args.has("pid")) return error("child \"pid\" fails because [\"pid\" is required]")
        if (activity is JSONObject && activity.optString("details").isEmpty()) return error("child \"activity\" fails because [\"details\" is required]")
        activities += activity ?: JSONObject.NULL
        println("Discord stand-in: " + if (activity is JSONObject) "activity ${activity.optString("details")} · ${activity.optString("state")} $activity" else "activity cleared")
        return JSONObject().put("cmd", "SET_ACTIVITY").put("evt", JSONObject.NULL).put("nonce", nonce).put("data", activity ?: JSONObject.NULL)
    }

    private fun read(client: SocketChannel, size: Int): ByteBuffer? {
        if (size !in 0..1_000_000) throw IOException("a frame of $size bytes")
        val buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        while (buf.hasRemaining()) if (client.read(buf) < 0) return null
        return buf.flip()
    }

    private fun write(client: SocketChannel, op: Int, payload: JSONObject) {
        val body = payload.toString().toByteArray()
        val frame = ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN).putInt(op).putInt(body.size).put(body).flip()
        while (frame.hasRemaining()) client.write(frame)
    }

    companion object {
        /** Where the client opens its socket on Linux. */
        val defaultFolder: File get() = File(System.getenv("XDG_RUNTIME_DIR") ?: System.getenv("TMPDIR") ?: "/tmp")

        /** Listens on [folder]/discord-ipc-0, each connection on its own thread. */
        fun start(folder: File = defaultFolder, user: String = "klang"): DiscordIpc {
            val socket = File(folder, "discord-ipc-0").also { folder.mkdirs(); it.delete() }
            val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(socket.toPath()))
            val ipc = DiscordIpc(server, socket, user)
            Thread({
                while (server.isOpen) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    Thread({ runCatching { ipc.serve(client) } }, "discord-ipc-client").apply { isDaemon = true }.start()
                }
            }, "discord-ipc").apply { isDaemon = true }.start()
            return ipc
        }
    }
}

/** Standalone start: the folder and the user name as arguments. */
fun main(args: Array<String>) {
    val ipc = DiscordIpc.start(args.getOrNull(0)?.let(::File) ?: DiscordIpc.defaultFolder, args.getOrNull(1) ?: "klang")
    println("Discord client stand-in listening on ${ipc.socket} as ${ipc.user}")
    Runtime.getRuntime().addShutdownHook(Thread { ipc.socket.delete() })
    Thread.currentThread().join()
}
