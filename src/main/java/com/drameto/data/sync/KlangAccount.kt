/*
 * Runs an account's sign-up, sign-in and password change against the server API. Sign-in and
 * password change turn a password into a sign-in key and an unlock key using a per-account salt.
 * The unlock key seals or opens the library key under the fixed LIBRARY_AAD label.
 * Password-derived keys and the unwrapped library key are zeroed in finally blocks, so they are
 * cleared whether the calls succeed or throw.
 */
package com.drameto.data.sync

import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class KlangAccount(
    private val api: KlangApi,
    private val vault: AccountVault,
    private val deviceName: String,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) : AuthTokens {
    // Seeded once from the vault at construction, so later sign-in or sign-out must update this
    // flow for signedIn to follow.
    private val state = MutableStateFlow(vault.load() != null)

    /** True while a stored account exists. */
    val signedIn: StateFlow<Boolean> = state.asStateFlow()

    // Serializes the access-token refresh.
    private val refreshLock = Mutex()
    @Volatile private var lastRefreshAt: Long? = null

    private val rotatingState = MutableStateFlow(false)

    @Volatile private var latestCollections: List<String>? = null
    @Volatile private var appendCollections: List<String> = emptyList()

    // ── sign-up ──────────────────────────────────────────────────────────────────────────────────

    /** Step 1: ask the server to send a sign-up code to [email]. */
    suspend fun requestSignupCode(email: String) {
        api.signupCode(norm(email))
    }

    /** Step 2: creates the account under [password] with the emailed [code]. */
    suspend fun signUp(email: String, code: String, password: CharArray): String {
        requireStrong(password)
        return create(norm(email), code, password, api::signup)
    }

    /** Signs in, unwraps the library key with the password-derived unlock key and keeps the session. */
    suspend fun signIn(email: String, password: CharArray) {
        val normalized = norm(email)
        // The salt is fetched per normalized email, so the same password gives different keys for
        // different accounts.
        val keys = passwordKeys(password, api.salt(normalized))
        try {
            val result = api.signin(normalized, keys.signIn, deviceName)
            // The library key is opened under the same LIBRARY_AAD label that changePassword uses
            // when it seals it.
            val libraryKey = Aead.open(keys.unlock, result.wrappedKey, LIBRARY_AAD)
            try {
                keep(normalized, result.session, libraryKey, result.keyGen, result.keyring)
            } finally {
                // Zeroes the unwrapped library key after keep returns or throws.
                libraryKey.fill(0)
            }
        } finally {
            // Wipes the derived keys even when signin or Aead.open fails.
            keys.wipe()
        }
    }

    private suspend fun passwordKeysNow(password: CharArray, email: String): PasswordKeys {
        return passwordKeys(password, api.salt(email))
    }

    /** Changes the password: rewraps the library key under keys derived from [cs] with a fresh salt. */
    suspend fun changePassword(old: CharArray, cs: CharArray) {
        // The strength check runs before any salt fetch or key derivation.
        requireStrong(cs)
        val current = stored()
        val email = current.email

        val oldKeys = passwordKeysNow(old, email)
        // A fresh salt means the new keys differ even if the new password equals the old one.
        val newSalt = KeyDerivation.newSalt()
        val newKeys = passwordKeys(cs, newSalt)

        try {
            caughtUp {
                // Re-reads the stored account inside caughtUp, so the key and keyGen sent reflect
                // the state at that point rather than the earlier read.
                val c = stored()
                api.changePassword(
                    this, oldKeys.signIn, newSalt, newKeys.signIn,
                    Aead.seal(newKeys.unlock, c.libraryKey, LIBRARY_AAD),
                    c.keyGen,
                )
            }
        } finally {
            oldKeys.wipe()
            newKeys.wipe()
        }
    }

    private companion object {
        const val LIBRARY_AAD = "klang library key"
        const val ROSTER_TRIES = 5
        const val ROTATION_TRIES = 3
        val ROTATION_CONFLICTS = setOf(
            "key_rotated", "devices_changed", "records_changed", "roster_changed", "no_sync",
        )
        const val STAGE_CHUNK = 200
        const val RECOVERY_AAD = "klang recovery library key"
        const val RECOVERY_KEM_AAD = "klang recovery kem key"
        private const val OWNER_BYTES = 16
        const val MIN_TOKEN_LIFE_MS = 60_000L
        const val SHARED_REFRESH_MS = 10_000L
        const val POLL_RETRY_MS = 1_000L
        const val LINK_WAIT_MS = 150_000L
        val random = SecureRandom()
    }
}
