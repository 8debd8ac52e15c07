/*
 * Keeps the account's device roster: it fetches the sealed roster, checks it against a locally
 * stored anchor (roster number and digest) and writes changes back with the version they were read
 * at. Reads go through verifiedRoster and verify. Writes go through changeRoster and withRoster,
 * which re-read and re-verify the roster before every attempt and move the anchor only after a
 * send succeeds. Each keyring is wiped in a finally block once it has been used.
 */
package com.drameto.data.sync

class KlangAccount(
    private val api: KlangApi,
    private val vault: AccountVault,
) : AuthTokens {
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
        if (sealed != null && roster.n > stored.rosterN) update { it.verifyStored(roster) }
        return roster
    }

    suspend fun setRecoveryKem(public: ByteArray) {
        changeRoster { it.copy(recoveryKem = public) }
    }

    /** Publish this device's key on the account roster. */
    suspend fun publishSelf() {
        val stored = stored()
        val public = stored.kemPrivate?.let(KeyBox::publicOf) ?: error("no device key")
        // The change can run up to five times, each against a freshly verified roster, so it
        // builds only from the roster it is given.
        changeRoster { roster ->
            roster.copy(
                version = roster.version + 1,
                devices = roster.devices +
                    (stored.id to RosterDevice(stored.id, Base64.encode(public), stored.deviceName)),
            )
        }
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
        repeat(5) {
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
                update { it.rosterStored(next) }
                return
            } catch (failure: ApiError.Conflict) {
                // Any other conflict code propagates at once; five roster_changed conflicts in a
                // row end at the throw below.
                if (failure.code != "roster_changed") throw failure
            }
        }
        throw ApiError.Conflict("roster_changed")
    }

    class RosterUnverified : IllegalStateException("the account's device list doesn't verify")
}
