/*
 * Keeps a linked account's credentials in the vault and hands out access tokens, rotating them
 * with the refresh token when they near expiry. Token reads check freshness without locking. Only
 * rotation takes refreshLock, and it re-reads the vault under the lock so that concurrent callers
 * share one rotation. Linking returns a PendingLink whose flow emits verification words, waits for
 * the user's decision, then saves the received session and keys.
 */
package com.drameto.data.sync

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

// Part of the KlangAccount class: stored-account accessors, token refresh under a lock,
// and the start of account linking.
// Members used here that are declared in other parts:
//   suspend fun publishSelf()
//   private fun forgetLocked()
//   private fun stored(): Stored
//   companion object: ROTATION_CONFLICTS, random
class KlangAccount(
    private val vault: AccountVault,
    private val deviceName: String,
    internal val api: KlangApi = KlangApi(KlangApi.BASE),
    internal val clock: () -> Long,
) : AuthTokens {
    /** Serializes token refresh and vault updates. */
    private val refreshLock = Mutex()

    /**
     * Written after each rotation and after a completed link, partly outside refreshLock, hence
     * volatile.
     */
    @Volatile
    private var lastRefreshAt: Long? = null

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
        val words = flow {
            try {
                start.sas(a).forEach { emit(it) }
                // Suspends until a decision is given, then takes the blob with session and
                // keyring; opening it yields the library key and key generation.
                val blob = start.awaitBlob(decision.await())
                val envelope = crypto.open(blob)
                vault.save(
                    Stored(
                        email = blob.email,
                        deviceId = start.deviceId,
                        session = Session(
                            accessToken = blob.accessToken,
                            accessExpiresAt = blob.accessExpiresAt,
                            refreshToken = blob.refreshToken,
                        ),
                        generation = 0L,
                        keyring = blob.keyring,
                        libraryKey = envelope.libraryKey,
                        keyGen = envelope.keyGen,
                    ),
                )
                // Counts the freshly linked session as just refreshed.
                lastRefreshAt = clock()
                publishSelfQuietly()
            } finally {
                decision.release() // success, denial or expiry — the waiter never hangs
            }
        }
        return PendingLink(start.code, start.expiresAt, words, decision)
    }

}
