/*
 * Checks that records sealed with a Keyring carry their key generation and are bound to their
 * collection and item id. They must still open under a later ring that holds that generation. A
 * ring's next call adds a generation from a new library key. The ring also seals itself to a blob,
 * which Keyring.open accepts only with the current library key and generation.
 */
package com.drameto.data.sync

import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.serialization.json.JsonPrimitive

class RecordSealingTest {
    /**
     * Seeded generators give the same two library keys on every run.
     */
    private val l0 = Random(1).nextBytes(32)
    private val l1 = Random(2).nextBytes(32)
    private val env = Envelope(Hlc(1000, 0, "pc"), body = JsonPrimitive("liked"))

    @Test
    fun `a record sealed at any held generation opens after a rotation, bound to its collection and id`() {
        val ring0 = Keyring.first(l0)
        val old = RecordCrypto.seal(ring0, "likes", "id0", env)
        val ring1 = ring0.next(l1)
        val new = RecordCrypto.seal(ring1, "likes", "id1", env)

        assertEquals(0, RecordCrypto.generationOf(old))
        assertEquals(1, RecordCrypto.generationOf(new))
        // The generation-1 ring still opens the generation-0 record, so next keeps the older key.
        assertEquals(env, RecordCrypto.open(ring1, "likes", "id0", old))
        assertEquals(env, RecordCrypto.open(ring1, "likes", "id1", new))
        // Moved to another item or collection, or read by a ring without the new key: refused.
        assertNull(RecordCrypto.open(ring1, "likes", "other", new))
        assertNull(RecordCrypto.open(ring1, "hidden", "id1", new))
        // ring0 was made before next, so it lacks the key the new record was sealed with.
        assertNull(RecordCrypto.open(ring0, "likes", "id1", new))
        // Item ids change with the generation, so a rotated row gets a new id.
        assertNotEquals(ring0.itemId("likes", "song:a"), ring1.itemId("likes", "song:a"))
        assertEquals(ring1.itemId("likes", "song:a"), ring1.itemId("likes", "song:a"))
    }

    @Test
    fun `the sealed keyring opens only with the current key and generation`() {
        val ring1 = Keyring.first(l0).next(l1)
        val sealed = assertNotNull(ring1.seal())
        val opened = assertNotNull(Keyring.open(l1, 1, sealed))
        assertEquals(1, opened.current)
        // A ring read back from the blob still opens a generation-0 record, so the blob carries
        // the older generation too.
        assertEquals(env, RecordCrypto.open(opened, "likes", "x", RecordCrypto.seal(Keyring.first(l0), "likes", "x", env)))
        assertNull(Keyring.open(l0, 1, sealed))
        // A wrong library key and a wrong generation number each refuse the blob.
        assertNull(Keyring.open(l1, 2, sealed))
        // Generation 0 has no keyring blob at all.
        assertNotNull(Keyring.open(l0, 0, null))
        assertNull(Keyring.open(l1, 1, null))
    }
}
