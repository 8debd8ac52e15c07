/*
 * Holds the account-password checks and a top-level shortcut to KeyDerivation.passwordKeys; the
 * refused-password set is read once, lazily, from a bundled resource.
 */
package com.drameto.data.sync

/**
 * Common passwords refused by [isAcceptablePassword], loaded once from the
 * bundled resource list (trimmed, lower-cased, blank lines skipped).
 */
private val commonPasswords: Set<String> by lazy {
    // The file is read at first use; if the resource is absent, that first access fails with
    // IllegalStateException.
    KeyDerivation::class.java.getResourceAsStream("/klang/common-passwords.txt")?.bufferedReader()
        ?.useLines { lines -> lines.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toHashSet() }
        ?: error("klang/common-passwords.txt is missing from the resources")
}

/** Stretch a password and derive the sign-in and unlock keys in one
 *  call (see [KeyDerivation.passwordKeys]). */
fun passwordKeys(password: CharArray, salt: ByteArray): PasswordKeys =
    KeyDerivation.passwordKeys(password, salt)

/** True if [p] can pass for an account password: at least 10 characters and
 *  not a common password, with or without trailing digits. */
fun isAcceptablePassword(p: CharArray): Boolean {
    if (p.size < 10) {
        return false
    }
    // Lower-casing matches the list, which was lower-cased on load.
    val pw = String(p).lowercase()
    // The list test always sees the full password: a one-digit append must not be able
    // to turn a refused password into an accepted one.
    if (pw in commonPasswords) {
        // Example: "sunshine123" is 11 characters; if "sunshine" is listed, the trimmed check
        // below refuses it.
        return false
    }
    // A refused word with trailing digits appended is refused too.
    return pw.trimEnd { it in '0'..'9' } !in commonPasswords
}
