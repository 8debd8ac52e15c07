/*
 * Recovers an account with its recovery code, or starts it over with a mailed code. Recovery
 * derives keys from the recovery code and fetches the recovery material. It then recovers the
 * library key, either directly or through a KEM key checked against the keyring's fingerprint.
 * Finally it re-wraps that key under the new password and keeps the new session. Every secret byte
 * array is zero-filled in finally blocks once used.
 */
package com.drameto.data.sync

import java.security.MessageDigest

/**
 * The account, held open.
 */
class KlangAccount(
    internal val api: KlangApi,
    private val deviceName: String,
) : AuthTokens {

    /** Recover onto [newPassword] with the recovery code, re-wrapping the library key under the new
     *  password. */
    suspend fun recover(email: String, recoveryCode: String, newPassword: CharArray) {
        requireStrong(newPassword)
        val norm = norm(email)
        val rk = RecoveryCode.keys(recoveryCode)
        try {
            // Key generation 0 recovers with the wrapped library key. Later generations recover with a KEM
            // key whose last 16 bytes are a fingerprint proving the recovered key is this account's.
            val r = api.recoverStart(norm, rk.signIn)
            val libraryKey = if (r.keyGen == 0) {
                Aead.open(rk.unlock, r.recoveryWrappedKey ?: throw AeadException("no recovery wrap"),
                    "klang recovery library key")
            } else {
                val kemPrivate = Aead.open(rk.unlock, r.recoveryKemPrivate ?: throw AeadException("no recovery KEM key"),
                    "klang recovery kem key")
                try {
                    // The KEM key must have at least one byte ahead of its 16-byte fingerprint; a
                    // 48-byte value splits into a 32-byte key and 16 fingerprint bytes.
                    if (kemPrivate.size <= 16) throw AeadException("recovery KEM key too short")
                    // A separate copy lets the key part be wiped as soon as the box is opened,
                    // while kemPrivate stays readable for the fingerprint comparison.
                    val kemKey = kemPrivate.copyOf(kemPrivate.size - 16)
                    val key = try {
                        KeyBox.open(kemKey, r.recoveryKemBox ?: throw AeadException("no recovery box"),
                            "klang key box g=${r.keyGen} s=recovery") ?: throw AeadException("the recovery box didn't open")
                    } finally { kemKey.fill(0) }
                    val ring = Keyring.open(key, r.keyGen, r.keyring)
                    // If the keyring doesn't open, proof stays null and the check below fails.
                    val proof = ring?.recoveryFingerprint()
                    ring?.wipe()
                    // MessageDigest.isEqual compares in time that doesn't depend on where the
                    // bytes differ.
                    val ok = proof != null && MessageDigest.isEqual(proof, kemPrivate.copyOfRange(kemPrivate.size - 16, kemPrivate.size))
                    // The key is wiped before throwing, because on mismatch no caller ever
                    // receives it.
                    proof?.fill(0); if (!ok) { key.fill(0); throw AeadException("the recovered key isn't this account's") }
                    key
                } finally { kemPrivate.fill(0) }
            }
            val salt = KeyDerivation.newSalt()
            val keys = passwordKeys(newPassword, salt)
            try {
                // Opening the keyring proves the recovered key before the server is told to
                // finish; for generation 0 this is the only proof.
                val keyring = Keyring.open(libraryKey, r.keyGen, r.keyring)
                    ?: throw AeadException("the keyring doesn't open with the recovered key")
                keyring.wipe()
                val session = api.recoverFinish(r.recoverToken, salt, keys.signIn,
                    Aead.seal(keys.unlock, libraryKey, "klang library key"), deviceName, r.keyGen)
                keep(norm, session, libraryKey, r.keyGen, r.keyring)
                // A failure to update the roster doesn't fail the recovery.
                runCatching { changeRoster { it.applySession(session) } }
            } finally { keys.wipe(); libraryKey.fill(0) }
        } finally { rk.wipe() }
    }

    /** Requests a start-over code for the account at [email]. */
    suspend fun requestStartOverCode(email: String) { api.startOverCode(norm(email)) }

    /** Starts the account at [email] over with the start-over [code] and a new [password]. */
    suspend fun startOver(email: String, code: String, password: CharArray): String {
        requireStrong(password)
        // The email is normalised here, as in recover, before the shared create path runs.
        return create(norm(email), code, password, api::startOver)
    }
}
