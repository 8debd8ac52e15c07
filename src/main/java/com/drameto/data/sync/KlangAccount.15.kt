/*
 * Manages this device's sync account. It stages a key rotation by re-sealing every row of each
 * collection under the next keyring. It also builds updated copies of the stored state for roster
 * changes, removed devices, pending and committed rotations, and caught-up keys. The Stored
 * helpers only return copies and nothing here writes them back, so callers must persist the
 * result. Whether a session survives a 401 depends on its token and on how recently a refresh
 * landed, timed by the injected clock.
 */
package com.drameto.data.sync

import java.security.SecureRandom
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The injectable clock drives both the refresh window in keepSession and the claim-link deadline,
 * so a fixed time source can be passed in.
 */
class KlangAccount(
    private val stored: SettingsStore,
    private val serverUrl: String,
    private val api: KlangApi,
    private val pair: PairingEndpoint,
    private val deviceName: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : AuthTokens {

    private companion object {
        val random = SecureRandom()
        /** Server error codes that count as a conflict with another device's rotation. */
        val ROTATION_CONFLICTS = setOf(
            "rotation_already_active",
            "rotation_not_fully_staged",
            "rotation_expired",
        )
    }
    /** How a device removal ended. */
    enum class Removal { REMOVED, ROTATED, NO_RECOVERY, OUTDATED, NO_SYNC, PENDING }

    /** When a token refresh last landed, by [clock]; null until one has. */
    @Volatile private var lastRefreshAt: Long? = null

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
                staged.chunked(200).forEach { part ->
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
        delay(1_000)
    }
    /** A roster holding only this device. */
    private fun onlyThisDevice(s: Session, r: Roster): Roster = r.only(setOf(s.deviceId), r.gen)
    /** Marks a rotation from the current key gen as pending. */
    private fun Stored.withPendingRotation() = copy(pendingRotation = PendingRotation(keyGen))
    private class Attempt(val fromGen: Int, val authKey: ByteArray, val wrapKey: ByteArray, val removing: String?)
    // --- the roster -------------------------------------------------------

    /** Stores the roster without [id] and records [id] as removed. */
    private fun dropFromRoster(without: Roster, id: String, s: Stored) =
        s.copy(rosterN = without.n, rosterDigest = without.digest, removed = (s.removed + id).distinct())
    /** The roster without device [id]. */
    private fun withoutDevice(id: String, r: Roster): Roster = r.without(id)

    /** Records [id] as removed. */
    private fun markRemoved(id: String, s: Stored) = s.copy(removed = (s.removed + id).distinct())

    /** Marks a rotation from the current key gen as pending. */
    private fun Stored.startRotation() = copy(pendingRotation = PendingRotation(keyGen))
    /** Marks a rotation from the current key gen as pending, for the retry. */
    private fun Stored.startRotationAgain() = copy(pendingRotation = PendingRotation(keyGen))
    /** Stores a committed rotation's key, gen, keyring, roster and removed devices, and clears the
     *  pending rotation. */
    private fun Stored.applyRotation(
        next: ByteArray,
        g: Int,
        sealedRing: ByteArray,
        newRoster: Roster,
        removed: Set<String>,
    ) = copy(
        keyBytes = next.copyOf(),
        keyGen = g,
        highestGen = maxOf(g, highestGen),
        keyring = sealedRing,
        rosterN = newRoster.n,
        rosterDigest = newRoster.digest,
        removed = removed.toList(),
        pendingRotation = null,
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
            val pendingLonger = landed == null || clock() - landed >= 10_000
            if (pendingLonger) return false
        }
        // A session holding a different token than the one that got the 401 has already been
        // replaced by a refresh, so it is always kept.
        return true
    }
    /** Takes on the caught-up [key] with [mine]'s gen and keyring; the roster fields stay as they are. */
    private fun Stored.withCaughtUpKey(key: ByteArray, mine: KeysMine) =
        copy(keyBytes = key.copyOf(), keyGen = mine.gen, highestGen = maxOf(mine.gen, highestGen), keyring = mine.keyring)

    class SignInAgain : IllegalStateException("this device has to sign in again")
    class RosterUnverified : IllegalStateException("the account's device list doesn't verify")
}
