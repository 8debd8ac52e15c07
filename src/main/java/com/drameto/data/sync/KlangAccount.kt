/*
 * Runs this device's Klang account against the server API: sign-up, sign-in, recovery and start
 * over, password change, the session and its token refresh, the device list, linking a new device
 * in both directions, the sealed device roster and key rotation. Password-derived keys and opened
 * library keys are zeroed in finally blocks, so they are cleared whether the calls succeed or
 * throw. The stored account (session, keys, roster anchor) lives in the vault.
 */
package com.drameto.data.sync

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class KlangAccount(
    internal val api: KlangApi,
    private val vault: AccountVault,
    private val deviceName: String,
    internal val clock: () -> Long = { System.currentTimeMillis() },
) : AuthTokens {
    // ---- from KlangAccount.kt ----
    // Seeded once from the vault at construction, so later sign-in or sign-out must update this
    // flow for signedIn to follow.
    private val state = MutableStateFlow(vault.load() != null)

    /** True while a stored account exists. */
    val signedIn: StateFlow<Boolean> = state.asStateFlow()

    // Serializes the access-token refresh.
    private val refreshLock = Mutex()
    @Volatile private var lastRefreshAt: Long? = null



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

    companion object {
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

    // ---- from KlangAccount.11.kt ----
    /** Serializes token refresh and vault updates. */

    /**
     * Written after each rotation and after a completed link, partly outside refreshLock, hence
     * volatile.
     */

    /**
     * Read-modify-write under the rotation lock, so a change cannot overwrite a session rotated
     * meanwhile; it does nothing when no account is stored.
     */
    private suspend fun update(change: (Stored) -> Stored) = refreshLock.withLock {
        vault.load()?.let { vault.save(change(it)) }
    }

    /**
     * Cancellation is rethrown so the collecting coroutine still stops; any other publish failure
     * is swallowed.
     */
    private suspend fun publishSelfQuietly() {
        try {
            publishSelf()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // best effort: a failed publish is ignored
        }
    }

    /**
     * Returns 0 when no account is stored.
     */
    fun keyGen(): Int = vault.load()?.keyGen ?: 0

    fun keyring(): Keyring? = vault.load()?.let { Keyring.open(it.libraryKey, it.keyGen, it.keyring) }

    /**
     * Returns a copy, so writing into the result leaves the loaded key unchanged.
     */
    fun libraryKey(): ByteArray? = vault.load()?.libraryKey?.copyOf()

    fun email(): String? = vault.load()?.email

    fun deviceId(): String? = vault.load()?.deviceId

    override suspend fun accessToken(): String {
        val session = stored().session
        if (fresh(session)) return session.accessToken
        return refreshed { fresh(it) }
    }

    /**
     * Demands a token other than the rejected one, so a 401 forces rotation even when the local
     * clock still thinks the old token is fresh.
     */
    override suspend fun refreshAfterUnauthorized(): String {
        val stale = stored().session.accessToken
        return refreshed { it.accessToken != stale && fresh(it) }
    }

    /**
     * Refresh under the lock: concurrent callers share one rotation — if the stored session
     * already satisfies [good] (e.g. another caller's rotation already happened), its current
     * token is returned instead of refreshing again.
     */
    private suspend fun refreshed(good: (Session) -> Boolean): String = refreshLock.withLock {
        val stored = stored()
        // A caller that waited on the lock finds the earlier rotation here; e.g. with expiry at
        // 200_000 ms and clock at 100_000, the check passes and no request is sent.
        if (good(stored.session)) return@withLock stored.session.accessToken
        val rotated = try {
            api.refresh(stored.session.refreshToken)
        } catch (e: ApiError.Unauthorized) {
            forgetLocked() // refresh token itself dead: locally forget, re-link required
            throw e
        }
        vault.save(stored.withSession(rotated))
        lastRefreshAt = clock()
        rotated.accessToken
    }

    // A token counts as fresh while at least 60 seconds remain before it expires.
    private fun fresh(session: Session): Boolean =
        (session.accessExpiresAt - clock()) >= 60_000L

    /** Install with a new device: request a link; the caller shows the code on the old device. */
    suspend fun startLink(): PendingLink {
        val crypto = LinkCrypto()
        val start = api.linkStart(deviceName, crypto.publicKey, crypto.kemPublicKey)
        val decision = LinkDecision()
        val a = LinkCrypto.transcriptA(crypto.publicKey, crypto.kemPublicKey)
        // Cold flow: nothing after linkStart runs until PendingLink's words are collected, and
        // saving happens only if collection continues past the words.
        val words = flow { startLinkWords(decision, start, crypto, a) { emit(it) } }
        return PendingLink(start.code, start.expiresAt, words, decision)
    }


    // ---- from KlangAccount.14.kt ----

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

    /**
     * forget clears the vault under this lock; forgetLocked does not take it itself.
     */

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
                    authKey = keys.signIn,
                    wrappedKey = Aead.seal(keys.unlock, libraryKey, "klang library key"),
                    recoveryWrappedKey = Aead.seal(phraseKeys.unlock, libraryKey, "klang recovery library key"),
                    recoveryAuth = phraseKeys.signIn,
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
                keyGen = gen,
                highestGen = gen,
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

    // ---- from KlangAccount.3.kt ----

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
                try {
                    changeRoster { onlyThisDevice(session, it) }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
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

    // ---- from KlangAccount.4.kt ----

    /** Outcome of removing a device. */
    enum class Removal {
        REMOVED,
        ROTATED,
        NO_RECOVERY,
        OUTDATED,
        NO_SYNC,
        PENDING,
    }

    /**
     * Sign out this device: asks the server to remove it, then forgets the local session
     * whatever the outcome of that call.
     */
    suspend fun signOut() {
        // If nothing is stored, no server call is made, but forget() still runs in finally.
        val stored = vault.load()
        try {
            // Best effort: a failed call must not trap someone in a signed-in state.
            if (stored != null) api.removeDevice(this, stored.deviceId)
        } catch (e: ApiError) {
            // The session is forgotten below regardless.
        } catch (e: NotSignedIn) {
            // Already signed out.
        } finally {
            forget()
        }
    }

    /**
     * Delete the account on the server, authorized by the password, then forget the local
     * session. A failed call leaves the session in place.
     */
    suspend fun deleteAccount(password: CharArray) {
        val email = stored().email
        val keys = passwordKeysNow(password, email)
        try {
            // If this call throws, the exception propagates past the finally block, so forget()
            // below is skipped and the session remains.
            api.deleteAccount(this, keys.signIn)
        } finally {
            keys.wipe()
        }
        forget()
    }

    // ---- Device management ----

    /** The account's devices. */
    suspend fun devices(): List<Device> { return api.devices(this) }

    /** Request a connect ticket of the given kind. */
    suspend fun connectTicket(kind: String): ConnectTicket =
        api.connectTicket(this, kind)

    /** Rename any of this account's devices. */
    suspend fun renameDevice(id: String, name: String) = api.renameDevice(this, id, name)

    /**
     * Remove one of this account's devices. Removing this device itself needs no password
     * and signs it out; removing any other device needs the password.
     */
    suspend fun removeDevice(id: String, password: CharArray?): Removal {
        val mine = stored()
        if (mine.deviceId == id) {
            // Unlike signOut, any failure here propagates before forget(), so this device stays
            // signed in.
            api.removeDevice(this, id)
            forget()
            return Removal.REMOVED
        }
        requireNotNull(password) { "Signing out another device needs the password" }
        val keys = passwordKeysNow(password, mine.email)
        try {
            // Catch up before checking whether the removal is blocked.
            catchUpQuietly()
            // A blocker means no key rotation: the device is only taken off the roster,
            // and the blocker is the outcome.
            val blocked = rotationBlocker(id)
            if (blocked != null) {
                removeWithRoster(id, keys.signIn)
                // After a roster-only removal, the stored session and its tokens are kept.
                // The rotation is left pending, so "Protect my library" can finish it once the
                // blocker is gone.
                update { it.withPendingRotation() }
                return blocked
            }
            // The Removal returned by rotate becomes this method's outcome.
            return rotate(keys, id)
        } finally {
            keys.wipe()
        }
    }


    // ---- from KlangAccount.5.kt ----

    // collection slugs held in memory. latestCollections stays null until known, which blocks
    // rotation.
    @Volatile var latestCollections: List<String>? = null
    @Volatile var appendCollections: List<String> = emptyList()


    class RosterUnverified : IllegalStateException("the account's device list doesn't verify")

    // key rotation: derive the password keys, catch up with the server, check the blockers and
    // only then rotate. the derived keys are wiped whatever the outcome
    suspend fun rotateKey(password: CharArray): Removal {
        val e = stored()
        /**
         * derived before the try, so a failure here leaves no keys to wipe.
         */
        val keys = passwordKeysNow(password, e.email)
        try {
            // catch up before rotating, then let any blocker abort before anything is generated
            catchUpQuietly()
            // null means no device is leaving, so every roster device counts in devicesToUpdate.
            val blocker = rotationBlocker(null)
            if (blocker != null) return blocker
            return rotate(keys, removing = null)
        } finally { keys.wipe() }
    }

    // whether a rotation is running
    private val rotatingState = MutableStateFlow(false)
    val rotating: StateFlow<Boolean> get() = rotatingState

    // whether a rotation was left pending
    fun rotationPending(): Boolean = vault.load()?.pending != null

    // finishes a pending rotation; reports ROTATED when nothing is pending
    suspend fun finishPendingRotation(password: CharArray): Removal {
        val e = stored()
        // returns before any key derivation or server work, so a wrong password isn't noticed
        // here.
        if (e.pending == null) return Removal.ROTATED
        val keys = passwordKeysNow(password, e.email)
        try {
            catchUpQuietly()
            val blocker = rotationBlocker(null)
            if (blocker != null) return blocker
            return rotate(keys, removing = null, tries = 1)
        } finally { keys.wipe() }
    }

    // the rotation blockers shared by every path that generates keys: an unverified roster
    // throws, an unknown collection list, a missing recovery or devices still to update each
    // block the rotation. null when nothing blocks
    private suspend fun rotationBlocker(removing: String?): Removal? {
        val roster = verifiedRoster()?.first
            ?: throw RosterUnverified()
        // no roll without knowing the collections, including for removal
        if (latestCollections == null) return Removal.NO_SYNC
        // checks run in order, so a missing recovery wins: no recovery plus two outdated devices
        // gives NO_RECOVERY.
        return when {
            roster.recovery == null -> Removal.NO_RECOVERY
            devicesToUpdate(removing).isEmpty() -> null
            else -> Removal.OUTDATED
        }
    }

    // who keeps access if `removing` leaves: the roster names minus `removing` and the removed
    suspend fun devicesKeepingAccess(removing: String?): List<String> {
        val verified = verifiedRoster()?.first ?: throw RosterUnverified()
        val removed = stored().removed
        // filters by id but returns names: with devices a, b and c, removing b and c already in
        // removed, only a's name is returned.
        return verified.devices.filter { it.id != removing && it.id !in removed }
            .map { it.name }
    }

    // ---- from KlangAccount.6.kt ----

    // Thrown when the account's roster isn't available in verified form.

    /**
     * True when the verified roster carries a recovery key.
     */
    suspend fun removedDevicesProtected(): Boolean =
        verifiedRoster()?.first?.recovery != null

    /**
     * The devices the server lists that still have to be brought into the
     * roster. Excluded: [removing], anything you removed and anything the
     * verified roster already lists.
     */
    suspend fun devicesToUpdate(removing: String? = null): List<Device> {
        val roster = verifiedRoster()?.first ?: throw RosterUnverified()
        // A set of ids, so each server device is checked against the roster in constant time.
        val rostered = roster.devices.map { it.id }.toSet()
        val removed = stored().removed
        return api.devices(this).filter {
            it.id != removing && it.id !in removed && it.id !in rostered
        }
    }

    /**
     * Remove [id] with a freshly sealed roster that no longer lists it.
     * A Conflict("roster_changed") retries with the then-current roster,
     * up to five times; any other error goes to the caller.
     */
    private suspend fun removeWithRoster(id: String, authKey: ByteArray) {
        // Each attempt rereads the roster and version, so a retry seals against what the server
        // now holds.
        repeat(ROSTER_TRIES) {
            val (current, version) = verifiedRoster() ?: throw RosterUnverified()
            val keyring = keyring() ?: throw NotSignedIn()
            val without = current.without(id)
            val sealed = try {
                without.seal(keyring)
            } finally {
                // The keyring is wiped even when sealing throws.
                keyring.wipe()
            }
            try {
                api.removeDevice(this, id, authKey, sealed, version)
                update { dropFromRoster(without, id, it) }
                return
            } catch (e: ApiError.Conflict) {
                // Other conflict codes go straight to the caller without a retry.
                if (e.code != "roster_changed") throw e
            }
        }
        // Reached only after all five attempts ended in roster_changed.
        throw ApiError.Conflict("roster_changed")
    }

    /**
     * Remove [id]. When the server no longer knows the device, it is
     * dropped from the local roster and recorded as removed instead.
     */
    private suspend fun removeForGood(id: String, authKey: ByteArray) {
        try {
            removeWithRoster(id, authKey)
        } catch (e: ApiError.NotFound) {
            changeRoster { it.without(id) }
            update { it.copy(removed = it.removed + id) }
        }
    }

    // ---- from KlangAccount.7.kt ----

    /**
     * Makes at most tries attempts, and with tries of 0 the result is PENDING at once. A non-null
     * removing is removed for good on the OUTDATED and PENDING paths only.
     */
    private suspend fun rotate(keys: PasswordKeys, removing: String?, tries: Int = ROTATION_TRIES): Removal {
        rotatingState.value = true
        // One fresh 32-byte value per call, used by every attempt and zeroed when the call ends.
        val next = ByteArray(32).also { SecureRandom().nextBytes(it) }
        try {
            for (attempt in 0 until tries) {
                // Rebuilt on each try, so stored().keyGen reflects a catch-up done after
                // key_rotated.
                val p = Attempt(stored().keyGen, keys.signIn, keys.unlock, removing)
                try {
                    if (commitRotation(p, next)) return Removal.ROTATED
                    if (removing != null) removeForGood(removing, keys.signIn)
                    update { it.withPendingRotation() }
                    return Removal.OUTDATED
                } catch (e: ApiError.Conflict) {
                    when (e.code) {
                        // The key was rotated elsewhere: catch up with it, then retry.
                        "key_rotated" -> catchUpQuietly()
                        // The races worth a retry; any other conflict stops retrying.
                        in ROTATION_CONFLICTS -> Unit
                        else -> break
                    }
                } catch (e: ApiError.NotFound) {
                    // Retried with a fresh attempt.
                } catch (e: ApiError.Expired) {
                    // Retried with a fresh attempt.
                } catch (e: ApiError.Unauthorized) {
                    // Auth, key, roster, sign-in and cancellation errors propagate at once, with
                    // no removal or pending flag.
                    throw e
                } catch (e: ApiError.WrongKey) {
                    throw e
                } catch (e: RosterUnverified) {
                    throw e
                } catch (e: SignInAgain) {
                    throw e
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any other failure ends the retries and takes the pending path.
                    break
                }
            }
            // Reached when all tries are used or the loop breaks.
            if (removing != null) removeForGood(removing, keys.signIn)
            update { it.copy(pending = PendingRotation(it.keyGen)) }
            return Removal.PENDING
        } finally {
            // Runs on every exit, including rethrown errors.
            rotatingState.value = false
            next.fill(0)
        }
    }

    /** Pins the keys a rotation attempt starts from. */





    // ---- from KlangAccount.9.kt ----

    /**
     * When null, commitRotation fails with a no_sync conflict before calling the api. Volatile so
     * that a value set on another thread is seen.
     */

    /** One key-rotation attempt: the generation it starts from and the keys it commits with. */
    private class Attempt(
        val fromGen: Int,
        val authKey: ByteArray,
        val wrapKey: ByteArray,
        /** The device being removed by this rotation, if any. */
        val removing: String?,
    )

    /**
     * Thrown when verify returns null for the roster that rotationStart returned.
     */

    /**
     * Rotates the account key to [next]. Returns false when a live session is neither vouched
     * for by the roster nor being removed, so it can't be handed the new key.
     */
    private suspend fun commitRotation(p: Attempt, next: ByteArray): Boolean {
        val stored = stored()
        val ring = keyring() ?: throw NotSignedIn()
        /**
         * Built before the try so that the finally can wipe both rings.
         */
        val nextRing = ring.next(next)
        try {
            // Rejects an attempt whose starting generation is no longer current, for example after
            // another rotation has already committed.
            if (ring.current != p.fromGen) throw ApiError.Conflict("key_rotated")
            val latest = latestCollections ?: throw ApiError.Conflict("no_sync")
            val start = api.rotationStart(this, p.fromGen, p.removing)
            val roster = verify(start.roster, ring, stored) ?: throw RosterUnverified()
            val recovery = roster.recovery ?: error("no recovery key")
            // Adds this attempt's removal to earlier removals, and the set drops duplicates.
            val removed = (stored.removed + listOfNotNull(p.removing)).toSet()
            val vouched = roster.devices.associateBy { it.id }
            // Example: sessions a, b and c, with the roster vouching only for a and b, and c not
            // removed, returns false before anything is staged or committed.
            if (start.sessions.any { it !in vouched && it !in removed }) return false

            val g = nextRing.current
            // Each vouched, kept session gets the new key sealed to its own KEM key.
            val boxes = start.sessions.filter { it in vouched && it !in removed }
                .associateWith { KeyBox.seal(vouched.getValue(it).kem, next, "klang key box g=$g s=$it") }
            // The first staging passes no since value, and later top-ups pass the previous cursor.
            commitRotationStage(latest, start, ring, nextRing, null)
            // The new roster keeps only the sessions that received a key box, at generation g.
            val newRoster = roster.only(boxes.keys, g)
            val sealedRing = nextRing.seal()!!
            var cursor = start.cursor
            var topUps = 0
            // Leaves only through a successful commit or a thrown error.
            while (true) {
                try {
                    api.rotationCommit(
                        this, start.rotationId,
                        RotationCommit(
                            p.authKey, p.fromGen, cursor, start.sessions, latest, appendCollections,
                            Aead.seal(p.wrapKey, next, "klang library key"),
                            sealedRing, newRoster.seal(nextRing), start.rosterVersion,
                            KeyBox.seal(recovery, next, "klang key box g=$g s=recovery"), boxes, p.removing,
                        ),
                    )
                    break
                } catch (changed: ApiError.RecordsChanged) {
                    // Records landed after the staged cursor: stage them too, at most three times.
                    if (++topUps <= 3 && changed.cursor > cursor) {
                        val since = cursor
                        cursor = changed.cursor
                        commitRotationStage(latest, start, ring, nextRing, since)
                    } else {
                        throw ApiError.Conflict("records_changed")
                    }
                }
            }
            // Runs only after rotationCommit has returned without error.
            update { it.applyRotation(next, g, sealedRing, newRoster, removed) }
            return true
        } finally {
            // Also runs when the method returns false and when any exception is thrown.
            ring.wipe()
            nextRing.wipe()
        }
    }

    // ---- from KlangAccount.10.kt ----
    /** The public half of the stored KEM key, or null. */
    fun kemPublic(): ByteArray? = vault.load()?.kemPrivate?.let { KeyBox.publicOf(it) }

    /**
     * The account device roster, verified, with its server version. It must open under the
     * account's own keyring, be at least as new as the local anchor, and, for the version the
     * anchor already attests to, match the anchored digest. Returns null when any of them fails.
     */
    suspend fun verifiedRoster(): Pair<Roster, Int>? {
        val response = api.roster(this)
        // The keyring is fetched after the roster request, and the finally block wipes it even
        // when verify returns null or throws.
        val keyring = keyring() ?: throw NotSignedIn()
        return try {
            val roster = verify(response.roster, keyring, stored()) ?: return null
            roster to response.version
        } finally {
            keyring.wipe()
        }
    }

    private suspend fun verify(sealed: ByteArray?, keyring: Keyring, stored: Stored): Roster? {
        val roster = if (sealed == null) {
            // A missing roster counts as empty only while the anchor has never attested one; with
            // a stored rosterN of 3, a null roster is rejected.
            if (stored.rosterN > 0) return null // deleted after having been attested
            Roster.empty(keyring.current)
        } else {
            Roster.verify(keyring, sealed) ?: return null
        }
        // This rejects rollback: with a stored rosterN of 5, a roster numbered 4 fails even though
        // its seal verifies.
        if (roster.n < stored.rosterN) return null
        // At the same number, different content is rejected whenever a digest is anchored.
        if (roster.n == stored.rosterN && stored.rosterDigest != null &&
            !roster.digest.contentEquals(stored.rosterDigest)
        ) return null
        // A newer verified roster moves the local anchor forward.
        if (sealed != null && roster.n > stored.rosterN) update { it.adoptRoster(roster) }
        return roster
    }

    suspend fun setRecoveryKem(public: ByteArray) {
        changeRoster { it.withRecoveryKey(public) }
    }

    /** Publish this device's key on the account roster. */
    suspend fun publishSelf() {
        val stored = stored()
        val public = stored.kemPrivate?.let(KeyBox::publicOf) ?: error("no device key")
        // The change can run up to five times, each against a freshly verified roster, so it
        // builds only from the roster it is given.
        changeRoster { roster -> roster.withSelf(stored, public) }
    }

    /**
     * The version sent is the one the roster was read at, which lets the server answer with a
     * roster_changed conflict.
     */
    private suspend fun changeRoster(change: (Roster) -> Roster) = withRoster(change) {
        roster, version -> api.putRoster(this@KlangAccount, roster, version)
    }

    /**
     * Apply [change] to the verified roster, seal it and hand it to [send] with the version it was
     * read at; retried up to five times while the roster changes in between.
     */
    private suspend fun withRoster(
        change: (Roster) -> Roster,
        send: suspend (ByteArray, Int) -> Unit,
    ) {
        repeat(ROSTER_TRIES) {
            // Re-reading on every attempt applies the change to the latest verified roster, never
            // to one that was already refused.
            val (roster, version) = verifiedRoster() ?: throw RosterUnverified()
            val keyring = keyring() ?: throw NotSignedIn()
            val next = change(roster)
            val sealed = try {
                next.seal(keyring)
            } finally {
                keyring.wipe()
            }
            try {
                send(sealed, version)
                // The anchor moves forward only after the send succeeds, so a refused write leaves
                // it unchanged.
                update { it.applyChangedRoster(next) }
                return
            } catch (failure: ApiError.Conflict) {
                // Any other conflict code propagates at once; five roster_changed conflicts in a
                // row end at the throw below.
                if (failure.code != "roster_changed") throw failure
            }
        }
        throw ApiError.Conflict("roster_changed")
    }


    // ---- from KlangAccount.12.kt ----

    /**
     * Claims a link by its code: exchanges keys with the desktop, then polls the link
     * until the desktop reveals a nonce that matches its commitment, and returns the
     * request with its confirmation words and the shared key.
     */
    suspend fun claimLink(code: String): LinkRequest {
        stored()
        val localEph = LinkCrypto()
        val kemPublicKey = api.linkPeek(this, code).kemPublicKey
        // A key of any other length ends the claim with LinkTampered before linkClaim is ever
        // called.
        if (kemPublicKey.size != LinkCrypto.KEM_PUBLIC_KEY_BYTES) throw LinkTampered()
        val encapsulation = LinkCrypto.encapsulate(kemPublicKey)
        val claim: LinkClaim
        val linkId: String
        val transcriptA: ByteArray
        val transcriptB: ByteArray
        val sharedSecret: ByteArray
        // If the claim, the echo check or the key derivation throws, the KEM secret is zeroed and
        // the original error is rethrown unchanged.
        try {
            claim = api.linkClaim(this, code, localEph.publicKey, encapsulation.ciphertext)
            linkId = claim.linkId
            // The server must echo the same KEM key it was given.
            if (!claim.kemPublicKey.contentEquals(kemPublicKey)) throw LinkTampered()
            val desktopEph = claim.publicKey
            transcriptA = LinkCrypto.transcriptA(desktopEph, kemPublicKey)
            transcriptB = LinkCrypto.transcriptB(localEph.publicKey, encapsulation.ciphertext)
            sharedSecret = localEph.sharedV3(desktopEph, encapsulation.secret, transcriptA, transcriptB)
        } catch (t: Throwable) {
            encapsulation.secret.fill(0)
            throw t
        }
        // The KEM secret is no longer needed once the shared key is derived.
        encapsulation.secret.fill(0)

        // The shared key is wiped on failure only; on success it is returned with the request.
        try {
            val np = LinkCrypto.newNonce()
            // The deadline is fixed once here, and the same value goes to every claimLinkLater
            // call in the loop.
            val deadline = clock() + LINK_WAIT_MS
            // The status last observed, the commitment first received, and whether the
            // nonce has been sent.
            var observed = LinkStatus.CLAIMED
            // A copy of the first commitment is kept, so later responses are compared against
            // bytes that no response object can alter.
            var cursor: ByteArray? = null
            var joinerNonceSent = false
            while (true) {
                val peer = try {
                    api.linkPeer(this, linkId, observed)
                } catch (t: ApiError.Network) {
                    // Network errors go through claimLinkLater, then polling resumes.
                    claimLinkLater(deadline, t)
                    continue
                }
                val status = peer.status
                when (status) {
                    LinkStatus.EXPIRED -> throw ApiError.Expired()
                    LinkStatus.APPROVED -> throw ApiError.Conflict("wrong_state")
                    else -> Unit
                }
                // Earlier statuses only update observed, which is sent back on the next linkPeer
                // call.
                if (status < LinkStatus.COMMITTED) {
                    observed = status
                    continue
                }
                // From COMMITTED on the commitment is required and must never change.
                val received = peer.commitment ?: throw ApiError.Server(200)
                if (cursor == null) cursor = received.copyOf() else if (!cursor.contentEquals(received)) throw LinkTampered()
                // From NONCED on the desktop can only have answered a nonce we sent.
                if (status >= LinkStatus.NONCED && !joinerNonceSent) throw LinkTampered()
                when (status) {
                    LinkStatus.COMMITTED -> {
                        // A conflict after an earlier send may be that nonce having
                        // arrived, so the next poll decides.
                        val sentBefore = joinerNonceSent
                        // The flag is set before the send, so if the reply is lost but the nonce
                        // arrived, a later NONCED status is still accepted.
                        joinerNonceSent = true
                        try { api.linkNonce(this, linkId, np) } catch (t: ApiError) {
                            // Network errors always retry. A Conflict retries only if the nonce
                            // was sent before: a Conflict on the first send is thrown, while one
                            // on a repeat send leads to another poll.
                            if (t !is ApiError.Network && (!sentBefore || t !is ApiError.Conflict)) throw t
                            claimLinkLater(deadline, t)
                            continue
                        }
                        observed = status
                    }
                    LinkStatus.REVEALED -> {
                        val desktopNonce = peer.nonce ?: throw ApiError.Server(200)
                        // The desktop nonce must be 16 bytes, and hashed with both transcripts it
                        // must equal the pinned commitment.
                        if (desktopNonce.size != LinkCrypto.NONCE_BYTES ||
                            !LinkCrypto.commitment(transcriptA, transcriptB, desktopNonce).contentEquals(cursor)
                        ) throw LinkTampered()
                        // On success sharedSecret is not wiped, and it passes to the caller inside
                        // the request.
                        return LinkRequest(
                            claim.linkId,
                            claim.deviceName,
                            LinkCrypto.words(sharedSecret, transcriptA, transcriptB, desktopNonce, np),
                            sharedSecret,
                        )
                    }
                    else -> observed = status
                }
            }
        } catch (t: Throwable) {
            // This runs for any throw, including LinkTampered and errors rethrown from
            // claimLinkLater, so the shared key never outlives a failed claim.
            sharedSecret.fill(0)
            throw t
        }
    }

    // ---- from KlangAccount.13.kt ----

    /** Thrown when this device can no longer follow the account's keys and has to sign in again. */
    class SignInAgain : IllegalStateException("this device has to sign in again")

    /**
     * Approve a link request: seal the library key, with its generation and the account e-mail, for the
     * requesting device, send it to the server and discard the request afterwards.
     */
    suspend fun approveLink(request: LinkRequest) {
        caughtUp {
            val stored = stored()
            val box = request.use { LinkBox.seal(it, stored.libraryKey, stored.keyGen, stored.email) }
            api.linkApprove(this, request.linkId, box, stored.keyGen)
        }
        /**
         * Reached only when the approval returns; if caughtUp throws, the request is not
         * discarded.
         */
        request.discard()
    }

    // MARK: rotation and catching up

    /**
     * Run a request. If the server refuses it because the key was rotated, catch up on the keys and run it
     * again, ONCE.
     */
    private suspend fun <T> caughtUp(call: suspend () -> T): T {
        return try {
            call()
        } catch (conflict: ApiError.Conflict) {
            if (conflict.code != "key_rotated") throw conflict
            // Without a newer generation the same request would fail again, so the original
            // conflict is rethrown instead of retried.
            if (!catchUp()) throw conflict
            // The retry reads stored() afresh inside the lambda, so it seals with the key catchUp
            // just saved. A second failure propagates as is.
            call()
        }
    }

    /**
     * Take the keys this device has not seen. True if there was anything to take.
     */
    suspend fun catchUp(): Boolean {
        val mine = api.keysMine(this)
        // With keyGen 4 and highestGen 6, a server gen of 4 or 5 returns false, and a gen of 6
        // proceeds.
        val stored = stored()
        // Only move forward: never to or below the current generation, and never below the HIGHEST generation
        // this device has held.
        if (mine.gen <= stored.keyGen || mine.gen < stored.highestGen) return false

        // Anything that cannot be opened means this device has to sign in again.
        val mineBox = mine.box ?: throw SignInAgain()
        val kemKey = stored.kemPrivate ?: throw SignInAgain()
        fun fail(): Nothing = throw SignInAgain()
        // The associated data names the generation and device id, so a box made for any other pair
        // fails to open and ends in SignInAgain.
        val key = KeyBox.open(
            kemKey,
            mineBox,
            "klang key box g=${mine.gen} s=${stored.deviceId}",
        ) ?: fail()
        try {
            val ring = Keyring.open(key, mine.gen, mine.keyring) ?: fail()

            // The new ring has to hold the same key bytes as the held ring for every generation up to the
            // held current one.
            val held = keyring() ?: throw NotSignedIn()
            // keyring() hands back an OWNED ring. You wipe what you open.
            try {
                // With held.current 3, keys 0 through 3 must be byte-equal in both rings. A key
                // missing from either ring counts as a mismatch, and all stops at the first one.
                val continues = (0..held.current).all { g ->
                    val a = held.key(g)
                    val b = ring.key(g)
                    try {
                        a != null && b != null && MessageDigest.isEqual(a, b)
                    } finally {
                        a?.fill(0)
                        b?.fill(0)
                    }
                }
                if (!continues) fail()
            } finally {
                held.wipe()
                ring.wipe()
            }
            // The copy is stored because key itself is zeroed in the finally below.
            update { it.withCaughtUpKey(key, mine) }
        } finally {
            key.fill(0)
        }
        return true
    }

    /**
     * Seal [recoveryKemKey] under [unlock], bound to the recovery fingerprint of the current ring.
     */
    internal fun sealRecoveryKem(unlock: ByteArray, recoveryKemKey: ByteArray): ByteArray {
        // BOUND to the current ring.
        val ring = keyring() ?: throw NotSignedIn()
        val mark = try {
            ring.recoveryFingerprint()
        } finally {
            ring.wipe()
        }
        // Unsealing yields the KEM key followed by the fingerprint. Both buffers are zeroed even
        // if sealing throws.
        val plain = recoveryKemKey + mark
        try {
            return Aead.seal(unlock, plain, "klang recovery kem key")
        } finally {
            plain.fill(0)
            mark.fill(0)
        }
    }

    /**
     * Catch up on the keys, ignoring API errors. A required sign-in and cancellation still propagate.
     */
    private suspend fun catchUpQuietly() {
        // `SignInAgain` IS an IllegalStateException, so it is rethrown before anything broader is caught.
        try {
            // The Boolean result is ignored; only the side effect of updating stored keys matters
            // here.
            catchUp()
        } catch (closed: SignInAgain) {
            throw closed
        } catch (retry: CancellationException) {
            throw retry
        } catch (ignored: ApiError) {
            // Catching up here is best effort.
        }
    }

    /** Tokens that authenticate as [session]. */
    internal fun sessionTokens(session: Session): AuthTokens = SessionTokens(session)

    // ---- from KlangAccount.15.kt ----

    /** How a device removal ended. */

    /** When a token refresh last landed, by [clock]; null until one has. */

    // Pages through each collection in [latest], opening every row with the current ring and
    // sealing it under the next one. A row that can't be opened, or has no "k" in its body, aborts
    // the whole stage with an IllegalStateException from error. [since] is passed to rotationRows
    // unchanged.
    private suspend fun commitRotationStage(latest: List<String>, start: RotationStart, ring: Keyring, nextRing: Keyring, since: Long?) {
        for (collection in latest) {
            // Every row is re-sealed under the new keyring, under an id derived from its key there.
            var after: String? = null
            // do-while guarantees the first page is fetched with a null cursor before any check.
            do {
                val page = api.rotationRows(this, start.rotationId, collection, after = after, since = since)
                val staged = page.rows.map { it ->
                    val data = RecordCrypto.open(ring, collection, it.id, it.data)
                        ?: error("a $collection row this device can't open")
                    // The item's key is read from the record body.
                    val item = ((data.body as? JsonObject)?.get("k") as? JsonPrimitive)?.content
                        ?: error("a $collection row without its key")
                    // The row's id changes with the keyring, so the record is sealed under newId
                    // rather than the old it.id, and StagedRecord keeps both.
                    val newId = nextRing.itemId(collection, item)
                    StagedRecord(collection, it.id, newId, RecordCrypto.seal(nextRing, collection, newId, data))
                }
                // Staging goes out 200 records per call: a page of 450 rows becomes calls of 200,
                // 200 and 50, and an empty page sends nothing.
                staged.chunked(STAGE_CHUNK).forEach { part ->
                    api.rotationStage(this, start.rotationId, part)
                }
                // A null cursor from the page ends the loop for this collection.
                after = page.next
            } while (after != null)
        }
    }

    /** Waits a second before the next try, or rethrows [e] once [deadline] has passed. */
    private suspend fun claimLinkLater(deadline: Long, e: ApiError) {
        // At or past the deadline the caller's ApiError is rethrown as is, so the last failure
        // surfaces rather than a timeout.
        if (clock() >= deadline) throw e
        delay(POLL_RETRY_MS)
    }
    /** A roster holding only this device. */
    private fun onlyThisDevice(s: Session, r: Roster): Roster = r.only(setOf(s.deviceId), r.gen)
    /** Marks a rotation from the current key gen as pending. */
    private fun Stored.withPendingRotation() = copy(pending = PendingRotation(keyGen))
    // --- the roster -------------------------------------------------------

    /** Stores the roster without [id] and records [id] as removed. */
    private fun dropFromRoster(without: Roster, id: String, s: Stored) =
        s.copy(rosterN = without.n, rosterDigest = without.digest, removed = (s.removed + id).distinct())
    /** The roster without device [id]. */
    private fun withoutDevice(id: String, r: Roster): Roster = r.without(id)

    /** Records [id] as removed. */
    private fun markRemoved(id: String, s: Stored) = s.copy(removed = (s.removed + id).distinct())

    /** Marks a rotation from the current key gen as pending. */
    private fun Stored.startRotation() = copy(pending = PendingRotation(keyGen))
    /** Marks a rotation from the current key gen as pending, for the retry. */
    private fun Stored.startRotationAgain() = copy(pending = PendingRotation(keyGen))
    /** Stores a committed rotation's key, gen, keyring, roster and removed devices, and clears the
     *  pending rotation. */
    private fun Stored.applyRotation(
        next: ByteArray,
        g: Int,
        sealedRing: ByteArray,
        newRoster: Roster,
        removed: Set<String>,
    ) = copy(
        libraryKey = next.copyOf(),
        keyGen = g,
        highestGen = maxOf(g, highestGen),
        keyring = sealedRing,
        rosterN = newRoster.n,
        rosterDigest = newRoster.digest,
        removed = removed.toList(),
        pending = null,
    )
    /** Stores a verified roster's n and digest. */
    private fun Stored.adoptRoster(r: Roster) = copy(rosterN = r.n, rosterDigest = r.digest)

    /** Names the recovery KEM key in the roster. */
    private fun Roster.withRecoveryKey(kem: ByteArray) = withRecovery(kem)

    /** Adds this device's entry to the roster. */
    private fun Roster.withSelf(s: Stored, kem: ByteArray) =
        with(Roster.Entry(s.deviceId, kem, deviceName))

    /** Stores a changed roster's n and digest; nothing else is touched. */
    private fun Stored.applyChangedRoster(r: Roster) = copy(rosterN = r.n, rosterDigest = r.digest)
    // --- token refresh ------------------------------------------------

    /** Whether a stored session is fresh enough to hand out. */
    private fun freshSession(s: Session): Boolean = fresh(s)

    /** Whether [s] may be kept after a 401 on [stale]: it holds a different token, or the same one
     *  and a refresh landed less than ten seconds ago. */
    private fun keepSession(stale: String, s: Session): Boolean {
        if (s.accessToken == stale) {
            // Reading the volatile field once keeps the null check and the subtraction on the same
            // value.
            val landed = lastRefreshAt
            // Example: a refresh landed at 50_000 and the clock reads 58_000, 8_000 apart, so the
            // session is kept. At 60_000 the gap is 10_000 and it is not. No refresh yet also
            // counts as pending longer.
            val pendingLonger = landed == null || clock() - landed >= SHARED_REFRESH_MS
            if (pendingLonger) return false
        }
        // A session holding a different token than the one that got the 401 has already been
        // replaced by a refresh, so it is always kept.
        return true
    }
    /** Takes on the caught-up [key] with [mine]'s gen and keyring; the roster fields stay as they are. */
    private fun Stored.withCaughtUpKey(key: ByteArray, mine: KeysMine) =
        copy(libraryKey = key.copyOf(), keyGen = mine.gen, highestGen = maxOf(mine.gen, highestGen), keyring = mine.keyring)


    // ---- from KlangAccount.2.kt ----

    // Generates a new recovery code, registers a fresh recovery keypair in the roster and
    // returns the code. The password and recovery keys are wiped afterwards.
    suspend fun newRecoveryCode(password: CharArray): String {
        val me = stored()
        // Derived before caughtUp from the password and the stored email; the outer finally wipes
        // them even when the roster write throws.
        val keys = passwordKeysNow(password, me.email)
        val code = RecoveryCode.generate()
        val recovery = RecoveryCode.keys(code)
        try {
            caughtUp {
                // Re-read inside caughtUp rather than reusing me, so the wraps written reflect the
                // stored state at this point.
                val current = stored()
                // Fresh keypair: the public half goes into the roster, the private half is
                // wiped once the roster has been written.
                val (pair, private) = KeyBox.newPair()
                try {
                    withRoster({ it.withRecovery(pair) }) { roster, version ->
                        api.newRecoveryCode(
                            this, keys.signIn,
                            Aead.seal(recovery.unlock, current.libraryKey, RECOVERY_AAD),
                            recovery.signIn, current.keyGen,
                            sealRecoveryKem(recovery.unlock, private),
                            KeyBox.seal(pair, current.libraryKey, "klang key box g=${current.keyGen} s=recovery"),
                            roster, version,
                        )
                    }
                } finally {
                    private.fill(0)
                }
            }
        } finally {
            keys.wipe()
            recovery.wipe()
        }
        // Reached only if the roster write succeeded; a failure propagates and no code is
        // returned.
        return code
    }

    // Registers a fresh recovery keypair in the roster, using the keys derived from the
    // phrase. The phrase keys are wiped afterwards.
    suspend fun protectWithRecoveryPhrase(phrase: String) {
        val recovery = RecoveryCode.keys(phrase)
        try {
            caughtUp {
                val current = stored()
                val (pair, private) = KeyBox.newPair()
                try {
                    withRoster({ it.withRecovery(pair) }) { roster, version ->
                        api.recoveryKem(
                            this, recovery.signIn, current.keyGen,
                            sealRecoveryKem(recovery.unlock, private),
                            KeyBox.seal(pair, current.libraryKey, "klang key box g=${current.keyGen} s=recovery"),
                            roster, version,
                        )
                    }
                } finally {
                    private.fill(0)
                }
            }
        } finally {
            recovery.wipe()
        }
    }
}
