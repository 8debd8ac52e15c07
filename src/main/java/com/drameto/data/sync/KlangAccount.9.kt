/*
 * Runs one account key rotation. It checks that the attempt still starts from the keyring's
 * current generation, then verifies the device roster returned by rotationStart and seals the new
 * key to each vouched session. It stages rotated data, then commits, topping up the staged range
 * when records arrive after the cursor. Stored state changes only after a commit succeeds, and
 * both keyrings are wiped on every exit.
 */
package com.drameto.data.sync

// Members used here and declared elsewhere in this class:
//   private suspend fun verify(sealed: ByteArray, keyring: Keyring, stored: Stored): Roster?
//   private suspend fun update(change: (Stored) -> Stored)
//   fun keyring(): Keyring?
//   private fun stored(): Stored
//   private suspend fun stageRotation(latest: List<String>, start: RotationStart, ring: Keyring, nextRing: Keyring, since: Long?)
//   private fun rotatedStored(next: ByteArray, g: Int, sealedRing: ByteArray, newRoster: Roster, removed: Set<String>, stored: Stored): Stored
class KlangAccount : AuthTokens {
    internal val api: KlangApi

    /**
     * When null, commitRotation fails with a no_sync conflict before calling the api. Volatile so
     * that a value set on another thread is seen.
     */
    @Volatile
    private var latestCollections: List<String>? = null

    /**
     * Passed unchanged into every commit request, null included.
     */
    @Volatile
    private var appendCollections: List<String>? = null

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
    class RosterUnverified : IllegalStateException("the account's device list doesn't verify")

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
            stageRotation(latest, start, ring, nextRing, null)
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
                        stageRotation(latest, start, ring, nextRing, since)
                    } else {
                        throw ApiError.Conflict("records_changed")
                    }
                }
            }
            // Runs only after rotationCommit has returned without error.
            update { rotatedStored(next, g, sealedRing, newRoster, removed, it) }
            return true
        } finally {
            // Also runs when the method returns false and when any exception is thrown.
            ring.wipe()
            nextRing.wipe()
        }
    }
}
