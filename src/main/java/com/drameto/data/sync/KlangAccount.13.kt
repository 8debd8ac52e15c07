/*
 * Keeps this device's copy of the account's library key in step with server-side rotation, and
 * uses it to approve device links and seal the recovery KEM key. Requests go through caughtUp,
 * which answers a "key_rotated" conflict by calling catchUp once and repeating the request.
 * catchUp opens the server's key box with the device's KEM private key and checks that the new
 * ring matches the held ring on every earlier generation. Only then does it store the new key.
 * Every opened ring and key copy is wiped in finally blocks on every path.
 */
package com.drameto.data.sync

import java.security.MessageDigest
import java.util.concurrent.CancellationException

class KlangAccount(private val api: KlangApi) : AuthTokens {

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
            update { it.copy(libraryKey = key.copyOf(), keyGen = mine.gen, keyring = mine.keyring) }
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
}
