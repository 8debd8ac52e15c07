/*
 * Checks the password rules, the keys derived from a password and salt, and the recovery phrase
 * format. The tests expect passwordKeys to give the same sign-in key for one password and salt.
 * They expect that key to differ from the unlock key and to change with the salt, and the unlock
 * key to open the library key it sealed.
 */
package com.drameto.data.sync

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PasswordAndRecoveryTest {
    @Test
    fun `short, common and common-plus-digits passwords are refused`() {
        // Expected refused: too short, a common keyboard run, and a common word with digits after
        // it; the fourth password is the accepted case.
        assertFalse(isAcceptablePassword("short1".toCharArray()))
        assertFalse(isAcceptablePassword("qwertyuiop".toCharArray()))
        assertFalse(isAcceptablePassword("Sunshine12345".toCharArray()))
        assertTrue(isAcceptablePassword("violet-harbour-lamp".toCharArray()))
    }

    @Test
    fun `the same password and salt give the same keys, and they unwrap the library key`() {
        val salt = KeyDerivation.newSalt()
        val a = passwordKeys("violet-harbour-lamp".toCharArray(), salt)
        val b = passwordKeys("violet-harbour-lamp".toCharArray(), salt)
        val other = passwordKeys("violet-harbour-lamp".toCharArray(), KeyDerivation.newSalt())
        assertContentEquals(a.signIn, b.signIn)
        assertFalse(a.signIn.contentEquals(a.unlock))
        assertFalse(a.signIn.contentEquals(other.signIn))
        val library = ByteArray(32) { it.toByte() }
        val wrapped = Aead.seal(a.unlock, library, "klang library key")
        assertContentEquals(library, Aead.open(b.unlock, wrapped, "klang library key"))
        // The null check on openV2 means an unlock key from another salt must fail to open the
        // sealed library key, not hand back other bytes.
        assertNull(Aead.openV2(other.unlock, wrapped, "klang library key"))
    }

    @Test
    fun `a recovery phrase reads back from four-letter words, and one word short is refused`() {
        val phrase = RecoveryCode.generate()
        val words = phrase.split(' ')
        assertEquals(12, words.size)
        // Only the first four letters of each word, upper-cased and comma-separated, must map back
        // to the full phrase; dropping the last word must give null instead.
        assertEquals(phrase, RecoveryCode.normalize(words.joinToString(", ") { it.take(4).uppercase() }))
        assertContentEquals(RecoveryCode.keys(phrase).unlock, RecoveryCode.keys(phrase.uppercase()).unlock)
        assertNull(RecoveryCode.normalize(words.dropLast(1).joinToString(" ")))
    }
}
