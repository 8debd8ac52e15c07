package com.drameto.data.subsonic

import android.content.Context
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** A music server stand-in on loopback that speaks the Subsonic token login. */
class SubsonicTest {
    private lateinit var root: File
    private lateinit var server: HttpServer
    private val password = "hunter2"

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun query(uri: URI) = uri.rawQuery.split('&').associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    @BeforeTest
    fun setUp() {
        root = Files.createTempDirectory("klang-subsonic").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        Subsonic.init(Context(root))
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4)
        server.createContext("/rest/") { ex ->
            val q = query(ex.requestURI)
            val ok = q["u"] == "ana" && q["t"] == md5(password + q["s"])
            val body = if (ok) """{"subsonic-response":{"status":"ok","version":"1.16.1"}}"""
            else """{"subsonic-response":{"status":"failed","error":{"code":40,"message":"Wrong username or password"}}}"""
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @AfterTest
    fun tearDown() {
        Subsonic.disconnect()
        server.stop(0)
        StorageKey.forgetForTests()
        root.deleteRecursively()
    }

    private val address get() = "http://127.0.0.1:${server.address.port}/"

    @Test
    fun `connecting keeps the server, and its songs stream with the same signed login`() {
        val connected = runBlocking { Subsonic.connect(address, "ana", password) }.getOrThrow()
        assertEquals(connected, Subsonic.server.value)
        assertEquals("http://127.0.0.1:${server.address.port}", connected.url)

        val stream = query(URI(assertNotNull(Subsonic.streamUrl("subsonic:42"))))
        assertEquals("42", stream["id"])
        assertEquals(md5(password + stream["s"]), stream["t"])

        // The next start finds it again.
        Subsonic.init(Context(root))
        assertEquals(connected, Subsonic.server.value)
    }

    @Test
    fun `a wrong password is refused with the server's words and nothing is kept`() {
        val result = runBlocking { Subsonic.connect(address, "ana", "nope") }
        assertTrue(result.isFailure)
        assertEquals("Wrong username or password", result.exceptionOrNull()?.message)
        assertNull(Subsonic.server.value)
        assertNull(Subsonic.streamUrl("subsonic:42"))
    }
}
