/*
 * Checks Schnorr signing end to end. A random key pair must verify its own signature and reject a
 * foreign key, a different message or a one-byte change. A fixed secret key must give the listed
 * public key, and the listed signature over a zero message must verify under it.
 */
package com.drameto.data.together

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SchnorrTest {
    /**
     * Reads two hex digits per byte. A digit pair above 7F wraps to a negative byte through
     * toByte.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun `what one key signs verifies under its public key and nothing else`() {
        val secret = Schnorr.newPrivateKey()
        val message = ByteArray(32) { it.toByte() }
        val signature = Schnorr.sign(message, secret)
        assertTrue(Schnorr.verify(message, Schnorr.publicKey(secret), signature))

        assertFalse(Schnorr.verify(message, Schnorr.publicKey(Schnorr.newPrivateKey()), signature))
        assertFalse(Schnorr.verify(ByteArray(32) { 7 }, Schnorr.publicKey(secret), signature))
        // Only the last byte of the 64-byte signature is bumped, and on a copy, so the original
        // stays as signed. Wrapping from FF to 00 still changes the byte.
        assertFalse(Schnorr.verify(message, Schnorr.publicKey(secret), signature.copyOf().also { it[63] = (it[63] + 1).toByte() }))
    }

    @Test
    fun `keys and signatures follow BIP-340, so other clients' events check out`() {
        // BIP-340 test vector 0: secret key 3, zero message.
        val pub = Schnorr.publicKey(hex("0000000000000000000000000000000000000000000000000000000000000003"))
        // The public key is compared as 32 bytes, the x-only form BIP-340 uses.
        assertContentEquals(hex("F9308A019258C31049344F85F89D5229B531C845836F99B08601F113BCE036F9"), pub)
        val signature = hex("E907831F80848D1069A5371B402410364BDF1C5F8307B0084C55F1CE2DCA8215" +
            "25F66A4A85EA8B71E482A74F382D2CE5EBEEE8FDB2172F477DF4900D310536C0")
        assertTrue(Schnorr.verify(ByteArray(32), pub, signature))
    }
}
