/*
 * Holds an OS file lock on instance.lock for the life of the process to decide which launch runs.
 * The running copy opens a loopback server socket on a free port and publishes "port token" in
 * instance.port. A later launch reads that file, sends the token followed by show, and waits for
 * an ok reply. release frees the lock so a later launch can claim it.
 */
package com.drameto.desktop

import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * Keeps a single copy of the app running: a second launch finds the lock file held and can ask the
 * running copy, over a loopback socket, to show itself.
 */
object SingleInstance {

    private const val LOCK = "instance.lock"
    private const val PORT = "instance.port"
    private const val SHOW = "show"

    // Kept open until [release], so the lock stays held while this copy runs.
    private var channel: FileChannel? = null
    private var lock: FileLock? = null
    private var server: ServerSocket? = null

    /**
     * True if this copy is the one running. If it is not and [show] is set, asks the running copy to
     * show itself, retrying for a few seconds.
     */
    fun claim(dir: File, show: Boolean, onShow: () -> Unit): Boolean {
        dir.mkdirs()
        // Opening with "rw" creates the lock file if it is missing. The channel must stay open,
        // because closing it drops the lock.
        val ch = RandomAccessFile(File(dir, LOCK), "rw").channel
        val held = try {
            ch.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        } catch (e: IOException) {
            null
        }
        // tryLock returns null when another process holds the lock.
        if (held == null) {
            ch.close()
            if (show) askToShow(dir)
            return false
        }
        channel = ch
        lock = held
        listen(dir, onShow)
        return true
    }

    /** Unlock and close what [claim] left open. */
    fun release() {
        runCatching { server?.close() }
        runCatching { lock?.release() }
        runCatching { channel?.close() }
        server = null; lock = null; channel = null
    }

    private fun listen(dir: File, onShow: () -> Unit) {
        // Any local process can reach a loopback port, so a request must carry this token from the port file.
        val token = UUID.randomUUID().toString()
        val socket = try {
            // Port 0 lets the OS pick a free port. The socket has a backlog of 4 and is bound to
            // loopback only.
            ServerSocket(0, 4, InetAddress.getLoopbackAddress())
        } catch (e: IOException) {
            // Without a socket this copy still runs; it just can't be asked to show itself.
            return
        }
        server = socket
        // Written once the socket is listening and moved into place whole, so a reader never sees a partial file.
        val tmp = File(dir, "$PORT.tmp")
        writeSealedText(tmp, "${socket.localPort} $token")
        Files.move(tmp.toPath(), File(dir, PORT).toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)

        // The thread is a daemon so this listener never keeps the JVM alive after the app exits.
        Thread({
            while (!socket.isClosed) {
                // accept throws once release closes the socket, which ends this thread.
                val c = try { socket.accept() } catch (e: IOException) { return@Thread }
                c.use {
                    // The read timeout keeps a silent client from stalling the single accept loop
                    // for more than 2 s.
                    it.soTimeout = 2000
                    val asked = runCatching {
                        it.getInputStream().bufferedReader().readLine()
                    }.getOrNull()
                    // Anything but the exact token line is closed without a reply, including a
                    // timeout or an empty connection.
                    if (asked == "$token $SHOW") {
                        // say we heard it, then come forward
                        runCatching { it.getOutputStream().write("ok\n".toByteArray()) }
                        onShow()
                    }
                }
            }
        }, "klang-single-instance").apply { isDaemon = true; start() }
    }

    private fun askToShow(dir: File) {
        var asked = false
        // Ten attempts 500 ms apart give the running copy about five seconds to publish its port
        // file.
        for (i in 0 until 10) {
            val f = File(dir, PORT)
            asked = runCatching {
                // A missing file, a line without a space or a non-numeric port throws, and that
                // counts as a failed attempt.
                val (port, token) = readSealedText(f).trim().split(' ', limit = 2)
                Socket().use { s ->
                    s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port.toInt()), 1000)
                    s.soTimeout = 2000
                    s.getOutputStream().write("$token $SHOW\n".toByteArray())
                    // The attempt succeeds only if the running copy answers ok, which it sends
                    // only for the correct token.
                    s.getInputStream().bufferedReader().readLine() == "ok"
                }
            }.getOrDefault(false)
            if (asked) break
            // The running copy may not be listening yet; try again shortly.
            Thread.sleep(500)
        }
    }
}
