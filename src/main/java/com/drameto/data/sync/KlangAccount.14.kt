/*
 * Handles this device's account: signing up with a random library key wrapped by both the password
 * and a recovery phrase, keeping the session and keys in the vault, and clearing them. The state
 * flow follows the vault; keep sets it true and forgetLocked sets it false.
 */
package com.drameto.data.sync

import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class KlangAccount(internal val api: KlangApi, private val vault: AccountVault, private val deviceName: String) : AuthTokens {
    companion object {
        private val random = SecureRandom()
    }

    internal suspend fun dropSession(session: Session) {
        val once = OnceTokens(session)
        // The server may already be gone, so a failure to remove the device there is ignored.
        try {
            api.removeDevice(once, session.deviceId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    /** Whether an account is signed in on this device. */
    private val state = MutableStateFlow(vault.load() != null)

    /**
     * forget clears the vault under this lock; forgetLocked does not take it itself.
     */
    private val refreshLock = Mutex()

    private suspend fun create(
        email: String,
        code: String,
        password: CharArray,
        send: suspend (SignupRequest) -> Session,
    ): String {
        // A fresh salt per signup, so the same password gives different keys on each account.
        val salt = KeyDerivation.newSalt()
        val keys = passwordKeys(password, salt)

        // The library key is 32 random bytes from the shared SecureRandom.
        val libraryKey = ByteArray(32).also { random.nextBytes(it) }
        // The phrase unwraps the same key a different way.
        val phrase = RecoveryCode.generate()
        val phraseKeys = RecoveryCode.keys(phrase)

        try {
            val session = send(
                SignupRequest(
                    email = email,
                    code = code.trim(),
                    salt = salt,
                    signInKey = keys.signIn,
                    wrappedLibraryKey = Aead.seal(keys.unlock, libraryKey, "klang library key"),
                    wrappedLibraryKeyByRecovery = Aead.seal(phraseKeys.unlock, libraryKey, "klang recovery library key"),
                    recoverySignInKey = phraseKeys.signIn,
                    deviceName = deviceName,
                ),
            )
            // keep stores libraryKey.copyOf(), so the vault's copy survives the fill(0) in the
            // finally block.
            keep(email, session, libraryKey)
        } finally {
            // These wipes run even when send throws, so a failed signup leaves no derived keys or
            // library key in memory.
            keys.wipe()
            phraseKeys.wipe()
            libraryKey.fill(0)
        }
        // A phone that cannot reach its own server right now has still signed up,
        //  and that must not read as a failure.
        try {
            protectWithRecoveryPhrase(phrase)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        // The phrase is returned even if protecting with it failed above.
        return phrase
    }

    internal suspend fun keep(
        email: String,
        session: Session,
        libraryKey: ByteArray,
        gen: Int = 0,
        keyring: ByteArray? = null,
    ) {
        // The key has to open the keyring before this phone keeps it.
        val key = Keyring.open(libraryKey, gen, keyring)
            ?: throw AeadException("the keyring doesn't open with the key")
        // Only the check matters here, so the opened key is wiped at once.
        key.wipe()
        // A fresh key pair is generated next to the account; only its private half is stored.
        val (_, kemPrivate) = KeyBox.newPair()
        vault.save(
            Stored(
                email = email,
                deviceId = session.deviceId,
                session = session,
                libraryKey = libraryKey.copyOf(),
                kemPrivate = kemPrivate,
                keyGeneration = gen,
                sentKeyring = gen,
                keyring = keyring,
            ),
        )
        // Set only after save returns, so a failing save leaves the state false.
        state.value = true
        publishSelfQuietly()
    }

    private suspend fun forget() = refreshLock.withLock { forgetLocked() }

    private fun forgetLocked() {
        vault.clear()
        state.value = false
    }

    /**
     * An empty vault turns into NotSignedIn for every caller.
     */
    private fun stored(): Stored = vault.load() ?: throw NotSignedIn()

    private fun requireStrong(password: CharArray) {
        if (!isAcceptablePassword(password)) throw WeakPassword()
    }

    private fun norm(email: String): String = email.trim().lowercase()
}
