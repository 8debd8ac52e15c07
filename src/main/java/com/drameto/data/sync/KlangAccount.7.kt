/*
 * Holds sync account operations, and the code here rotates the account key, retrying on some
 * server errors, and reports how it went as a Removal. rotate keeps rotatingState true while it
 * runs and builds a new Attempt from the stored key generation on each try. When it gives up, it
 * removes the named device and sets pendingRotation so the rotation can be retried later.
 */
package com.drameto.data.sync

import java.security.SecureRandom
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class KlangAccount(
    private val api: SyncApi,
    private val crypto: SyncCrypto,
    private val store: SyncAccountStore,
    private val tableSync: TableSync,
    private val receiver: FollowerReceiver,
    private val localFolders: LocalFolders,
    private val deviceLabel: String,
    private val sessions: SyncSessions,
    private val registry: com.drameto.data.api.KlangServerRegistry? = null,
) : AuthTokens {
    private val rotatingState = MutableStateFlow(false)

    /**
     * Makes at most tries attempts, and with tries of 0 the result is PENDING at once. A non-null
     * removing is removed for good on the OUTDATED and PENDING paths only.
     */
    private suspend fun rotate(keys: PasswordKeys, removing: String?, tries: Int): Removal {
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
                    update { it.copy(pendingRotation = false) }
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
            update { it.copy(pendingRotation = true) }
            return Removal.PENDING
        } finally {
            // Runs on every exit, including rethrown errors.
            rotatingState.value = false
            next.fill(0)
        }
    }

    /** Pins the keys a rotation attempt starts from. */
    private class Attempt(
        val fromGen: Int,
        val authKey: ByteArray,
        val wrapKey: ByteArray,
        val removing: String?,
    )

    enum class Removal {
        REMOVED,
        ROTATED,
        NO_RECOVERY,
        OUTDATED,
        NO_SYNC,
        /** Wanted a key rotation and could not get one. Recorded for retry. */
        PENDING,
    }

    class RosterUnverified : IllegalStateException("the account's device list doesn't verify")

    class SignInAgain : IllegalStateException("this device has to sign in again")

    companion object {
        /**
         * Conflict codes that retry without a catch-up first.
         */
        private val ROTATION_CONFLICTS = setOf(SyncCrypto.AUTH_KEY_REUSED, "resource_busy")
    }
}
