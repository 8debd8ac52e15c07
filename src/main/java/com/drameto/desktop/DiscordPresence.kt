/*
 * Shows the currently playing song as a Discord "listening" activity and persists whether that is
 * on and which application id to use. The coroutine started by start() polls once a second: it
 * checks the enabled flag and the application id, then opens and handshakes a socket via open(),
 * send() and receive(). Whenever the song or its start time changes, it sends a SET_ACTIVITY frame
 * built by activity() and setActivity(). The loop alone owns the connection, and status reports
 * what it last saw. setOwnAppId, setEnabled and useFile change the shared flows that the loop
 * reads on its next pass.
 */
package com.drameto.desktop

import com.drameto.data.model.Song
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lets your friends see what you're playing on their Discord profile.
 *
 * Talks to Discord's local socket (a named pipe on Windows, a unix socket
 * elsewhere) with small framed-JSON messages.
 *
 * It requires a Discord application id. Without one nothing connects and
 * the status reports [Status.NoApp].
 */
object DiscordPresence {

    /** A Discord application id: the bare 17–20 digit snowflake. */
    private val APP_ID = Regex("[0-9]{17,20}")

    /** Whether [id], as typed, is a Discord application id. */
    fun isValidAppId(id: String): Boolean = id.matches(APP_ID)

    /** Whether this build ships an application id of its own (it carries an empty one). */
    val buildHasApp: Boolean
        get() = "".matches(APP_ID)

    /** The id actually spoken to Discord — the build's when it has one,
     *  the user's own otherwise. */
    internal fun appId(): String? =
        "".takeIf { it.matches(APP_ID) }
            ?: _ownAppId.value.trim().takeIf { it.matches(APP_ID) }

    /**
     * Opcodes of the frame header that send() writes and receive() reads: a handshake precedes any
     * frame, and a close reply from Discord ends the connection.
     */
    private const val OP_HANDSHAKE = 0
    private const val OP_FRAME = 1
    private const val OP_CLOSE = 2

    /**
     * SupervisorJob keeps a failing child from cancelling the scope, and the IO dispatcher suits
     * the blocking socket reads and writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Where the state is persisted. */
    private var file: File = File(System.getProperty("user.home"), ".klang/discord.json")

    /**
     * A missing, unreadable or malformed file yields an empty object, so callers fall back to
     * their optBoolean and optString defaults.
     */
    private fun saved(): JSONObject = runCatching { JSONObject(readSealedText(file)) }.getOrDefault(JSONObject())

    /**
     * Enabled by default when nothing is saved.
     */
    private val _enabled = MutableStateFlow(saved().optBoolean("enabled", true))
    val enabled = _enabled.asStateFlow()

    private val _ownAppId = MutableStateFlow(saved().optString("appId"))

    /** The application id the user entered; empty when none is set. */
    val ownAppId = _ownAppId.asStateFlow()

    /**
     * Written only by the loop in start(), so it stays Off until start() runs.
     */
    private val _status = MutableStateFlow(Status.Off)
    val status = _status.asStateFlow()

    /** Stores the user's own application id. Blank clears it; anything else
     *  must be a snowflake, or it is rejected and `false` is returned. */
    fun setOwnAppId(id: String): Boolean {
        val clean = id.trim()
        // Non-blank text that is not a snowflake is rejected before anything is stored or saved.
        if (clean.isNotEmpty() && !clean.matches(APP_ID)) return false
        _ownAppId.value = clean
        save()
        return true
    }

    /**
     * Off means disabled, NoApp means no valid id, NotRunning means no socket answered or a send
     * failed, and Connected means the handshake succeeded.
     */
    enum class Status { Off, NoApp, NotRunning, Connected }

    fun setEnabled(on: Boolean) {
        _enabled.value = on
        save()
    }

    /**
     * Failures are swallowed, so a failed write leaves the in-memory flows changed but not
     * persisted.
     */
    private fun save() {
        runCatching {
            file.parentFile.mkdirs()
            writeSealedText(
                file,
                JSONObject().put("enabled", _enabled.value).put("appId", _ownAppId.value).toString(),
            )
        }
    }

    /** Redirects persistence to [at] and reloads the saved state from it. */
    internal fun useFile(at: File) {
        // The file must be set first, because both reloads read from it.
        file = at
        _enabled.value = saved().optBoolean("enabled", true)
        _ownAppId.value = saved().optString("appId")
    }

    /** Overrides where Discord's unix sockets are looked for. When set,
     *  Windows named pipes are never tried. */
    internal var searchRoots: List<String>? = null

    /** Opens Discord's socket: the first `discord-ipc-N` (N from 0 to 9)
     *  that accepts a connection, or null when none does. */
    private fun open(): Pipe? {
        // Setting searchRoots forces the unix-socket search even on Windows.
        val windows = searchRoots == null &&
            System.getProperty("os.name").lowercase().contains("win")
        for (n in 0 until 10) {
            if (windows) {
                // If the pipe does not exist, opening it throws; runCatching swallows that and
                // moves on to the next N.
                runCatching { return WindowsPipe("\\\\.\\pipe\\discord-ipc-$n") }
                continue
            }
            // Each root is probed with each subdirectory, e.g. "/tmp" with "snap.discord";
            // distinct() avoids probing the same root twice when two variables agree.
            val roots = searchRoots ?: listOfNotNull(
                System.getenv("XDG_RUNTIME_DIR"),
                System.getenv("TMPDIR"),
                System.getenv("TMP"),
                System.getenv("TEMP"),
                "/tmp",
            ).distinct()
            for (root in roots) for (dir in listOf(
                "",
                "app/com.discordapp.Discord",
                "snap.discord",
                ".flatpak/com.discordapp.Discord/xdg-run",
            )) {
                val socket = File(File(root, dir), "discord-ipc-$n")
                // Skipping missing paths avoids a connect attempt on each absent candidate, and a
                // socket that exists but refuses the connection is also skipped.
                if (!socket.exists()) continue
                runCatching { return UnixPipe(socket) }
            }
        }
        return null
    }

    private fun send(pipe: Pipe, op: Int, payload: JSONObject) {
        val body = payload.toString().toByteArray()
        // The header is the opcode and then the body length, both little-endian 32-bit ints; a
        // 20-byte body gives a 28-byte frame.
        val frame = ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(op).putInt(body.size).put(body).array()
        pipe.write(frame)
    }

    private fun receive(pipe: Pipe): Pair<Int, JSONObject> {
        val head = ByteArray(8).also { pipe.readFully(it) }
        val buf = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        val op = buf.int
        val len = buf.int
        // The length is checked before allocating, so a corrupt header fails with IOException
        // instead of a huge or negative array.
        if (len !in 0..1_000_000) throw IOException("Discord sent a frame of $len bytes")
        val body = ByteArray(len).also { pipe.readFully(it) }
        // A body that is not valid JSON becomes an empty object, which callers treat as neither
        // READY nor ERROR.
        val payload = runCatching { JSONObject(String(body)) }.getOrDefault(JSONObject())
        return op to payload
    }

    /**
     * The text is trimmed, cut to 128 characters, and padded to at least two, so a one-character
     * title like "X" becomes two characters.
     */
    private fun line(text: String): String = text.trim().take(128).padEnd(2, '\u2800')

    /** The album art Discord will fetch. YouTube Music's thumbnails carry
     *  `=w226-h226`-style size suffixes; these are replaced to ask for 512. */
    private fun cover(url: String?): String? {
        // Only https URLs are kept; null or any other scheme means no large image.
        val base = url?.takeIf { it.startsWith("https://") } ?: return null
        // The regex matches only a final path segment, so a URL ending in =w226-h226-l90-rj ends
        // instead in =w512-h512.
        val big = base.replace(Regex("=w\\d+-h\\d+[^/]*$"), "=w512-h512")
        // A URL longer than 300 characters after rewriting is dropped entirely, not truncated.
        return big.takeIf { it.length <= 300 }
    }

    internal fun activity(song: Song, positionMs: Long, durationMs: Long, withType: Boolean): JSONObject {
        // The start is back-dated by the position so Discord's clock shows elapsed time; with a
        // position of 30,000 and a duration of 200,000, the end is 170,000 ms from now.
        val start = System.currentTimeMillis() - positionMs
        return JSONObject().apply {
            if (withType) {
                put("type", 2) // listening
                // "Listening to {song}", not "Listening to {app name}".
                put("status_display_type", 2)
            }
            put("details", line(song.title))
            put("state", line(song.artist.ifBlank { "Unknown artist" }))
            put("timestamps", JSONObject().put("start", start).apply {
                if (durationMs > 0) put("end", start + durationMs)
            })
            put("assets", JSONObject().apply {
                cover(song.thumbnailUrl)?.let { put("large_image", it) }
                // When there is no album name, the title is used as the hover text.
                put("large_text", line(song.albumName ?: song.title))
            })
            // Anyone who sees the card can take the song with them.
            if (isYouTubeId(song.videoId)) put("buttons", JSONArray().put(
                JSONObject().put("label", "Listen on YouTube Music")
                    .put("url", "https://music.youtube.com/watch?v=${song.videoId}"),
            ))
        }
    }

    /**
     * The button is added only for 11-character ids of these characters, because the id is pasted
     * straight into the link.
     */
    private fun isYouTubeId(id: String) = id.matches(Regex("[A-Za-z0-9_-]{11}"))

    /**
     * Each call launches another independent loop on the shared scope.
     */
    fun start() {
        scope.launch {
            var pipe: Pipe? = null
            // Holds the last key sent successfully; disconnect() clears it so a fresh connection
            // resends the current activity.
            var shown: String? = null
            // Cleared once Discord rejects a typed activity, so later songs
            // are sent without the type.
            var withType = true
            // The app id the open connection was made with.
            var connectedAs: String? = null
            // Closing errors are ignored, because the pipe is discarded either way.
            fun disconnect() {
                runCatching { pipe?.close() }
                pipe = null
                shown = null
            }
            while (isActive) {
                if (!_enabled.value) {
                    if (pipe != null) {
                        runCatching {
                            // The activity is cleared and the reply is awaited before closing, so
                            // the card does not linger; any failure still leads to disconnect().
                            send(pipe!!, OP_FRAME, setActivity(null))
                            receive(pipe!!)
                        }
                        disconnect()
                    }
                    _status.value = Status.Off
                    delay(1_000)
                    continue
                }
                val app = appId()
                if (app == null) {
                    if (pipe != null) disconnect()
                    _status.value = Status.NoApp
                    delay(1_000)
                    continue
                }
                // connectedAs is compared on every pass, so editing the id while connected
                // triggers a clean reconnect under the new id.
                if (pipe != null && connectedAs != app) {
                    // The app id changed: clear the activity shown for the
                    // previous one before reconnecting.
                    runCatching {
                        send(pipe!!, OP_FRAME, setActivity(null))
                        receive(pipe!!)
                    }
                    disconnect()
                }
                if (pipe == null) {
                    pipe = runCatching {
                        open()?.also { p ->
                            try {
                                send(p, OP_HANDSHAKE, JSONObject().put("v", 1).put("client_id", app))
                                val (op, ready) = receive(p)
                                // Anything other than a READY event, including a close opcode, fails
                                // the handshake, and the socket is closed before throwing.
                                if (op == OP_CLOSE || ready.optString("evt") != "READY") {
                                    p.close()
                                    throw IOException(ready.optString("message", "Discord refused the connection"))
                                }
                            } catch (e: Exception) {
                                runCatching { p.close() }
                                throw e
                            }
                        }
                    }.getOrNull()
                    // A null pipe here covers both no socket found and a failed handshake; both
                    // wait 15 seconds before retrying.
                    if (pipe == null) {
                        _status.value = Status.NotRunning
                        delay(RETRY_MS)
                        continue
                    }
                    connectedAs = app
                    _status.value = Status.Connected
                }
                val song = Player.current
                val playing = Player.playing.value && song != null
                val position = Player.positionMs()
                // Prefer the player's known duration for this song; fall back
                // to the duration text the song came with.
                val duration = song?.let { s ->
                    Player.durationOf.value.takeIf { it.first == s.videoId }?.second
                        ?: s.durationText?.let { Player.seconds(it)?.times(1000)?.toLong() }
                } ?: 0L
                // Only resend when the song or its start time (in 3 s steps)
                // changes.
                val want = song?.let {
                    // The key is the video id plus the computed start time in 3-second buckets: at
                    // a position of 45,000 and a clock of 1,000,000 it is "id@318", so steady
                    // playback keeps the same key while a seek changes it.
                    if (!playing) null else "${it.videoId}@${(System.currentTimeMillis() - position) / 3_000}"
                }
                // A paused or absent song gives a null key, so pausing sends one cleared activity.
                if (want != shown) {
                    val sent = runCatching {
                        send(pipe!!, OP_FRAME, setActivity(
                            if (playing && song != null) activity(song, position, duration, withType) else null,
                        ))
                        val (op, reply) = receive(pipe!!)
                        if (op == OP_CLOSE) throw IOException("Discord closed the connection")
                        // An ERROR reply without the type counts as sent, so the same song is not
                        // retried every second.
                        if (reply.optString("evt") == "ERROR" && withType) {
                            // Discord rejected the typed activity: send it
                            // without the type on the next pass.
                            withType = false
                            // Returning false leaves shown unchanged, so the next pass resends the
                            // same song without the type.
                            return@runCatching false
                        }
                        true
                    }
                    // Only exceptions, such as I/O errors or a close opcode, drop the connection;
                    // a rejected activity does not.
                    if (sent.isFailure) {
                        disconnect()
                        _status.value = Status.NotRunning
                        delay(RETRY_MS)
                        continue
                    }
                    if (sent.getOrDefault(false)) shown = want
                }
                delay(1_000)
            }
        }
    }

    /**
     * A null activity is sent as JSON null, which is how the loop clears the card; a fresh nonce
     * is generated on every call.
     */
    private fun setActivity(activity: JSONObject?) = JSONObject()
        .put("cmd", "SET_ACTIVITY")
        .put("args", JSONObject().put("pid", ProcessHandle.current().pid()).put("activity", activity ?: JSONObject.NULL))
        .put("nonce", UUID.randomUUID().toString())

    /**
     * Lets the framing code run unchanged over either a unix socket or a Windows named pipe.
     */
    private interface Pipe : Closeable {
        fun write(bytes: ByteArray)
        fun readFully(bytes: ByteArray)
    }

    private class UnixPipe(path: File) : Pipe {
        private val channel = SocketChannel.open(StandardProtocolFamily.UNIX).apply {
            try {
                connect(UnixDomainSocketAddress.of(path.toPath()))
            } catch (e: Exception) {
                runCatching { close() }
                throw e
            }
        }
        override fun write(bytes: ByteArray) {
            val buf = ByteBuffer.wrap(bytes)
            // A channel write may send only part of the buffer, so writing repeats until nothing
            // remains.
            while (buf.hasRemaining()) channel.write(buf)
        }
        override fun readFully(bytes: ByteArray) {
            val buf = ByteBuffer.wrap(bytes)
            // A read of -1 means end of stream; it is raised as IOException so the loop
            // disconnects rather than spinning.
            while (buf.hasRemaining()) if (channel.read(buf) < 0) throw IOException("Discord closed the connection")
        }
        override fun close() = channel.close()
    }

    private class WindowsPipe(name: String) : Pipe {
        /**
         * On Windows, a named pipe can be opened and used like a file for blocking reads and
         * writes.
         */
        private val file = RandomAccessFile(name, "rw")
        override fun write(bytes: ByteArray) = file.write(bytes)
        override fun readFully(bytes: ByteArray) = file.readFully(bytes)
        override fun close() = file.close()
    }

    /**
     * Used after a failed connection or send, while normal passes wait 1 second.
     */
    private const val RETRY_MS = 15_000L
}
