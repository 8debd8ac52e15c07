package com.drameto.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** `--self-check`: every check of the build passes on this machine (the network one left out). */
class SelfCheckTest {
    @Test
    fun everyOfflineCheckPasses() {
        val failed = selfChecks(network = false).filter { it.second.isFailure }
            .map { (name, result) -> "$name: ${result.exceptionOrNull()}" }
        assertEquals(emptyList(), failed)
    }

    @Test
    fun keyExchangeMustBePostQuantum() {
        assertEquals("kex=X25519MLKEM768", tlsKeyExchange("h=x\n kex=X25519MLKEM768 \n"))
        assertFailsWith<IllegalStateException> { tlsKeyExchange("h=x\nkex=X25519\n") }
    }
}
