/*
 * Holds sign-in and unlock key bytes; wipe overwrites both arrays in place.
 */
package com.drameto.data.sync

/** Password-derived keys; [wipe] zeroes both. */
class PasswordKeys(val signIn: ByteArray, val unlock: ByteArray) {
    fun wipe() {
        signIn.fill(0)
        unlock.fill(0)
    }
}
