package com.drameto.desktop.play

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.StandIn
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OnlineTest {
    @AfterTest
    fun back() { System.setProperty(Innertube.HOST_PROPERTY, StandIn.start().base) }

    @Test
    fun `online follows whether the music service answers`() {
        StandIn.start()
        assertTrue(Online.check())
        val closed = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty(Innertube.HOST_PROPERTY, "http://127.0.0.1:$closed")
        assertFalse(Online.check())
        assertFalse(Online.now.value)
    }
}
