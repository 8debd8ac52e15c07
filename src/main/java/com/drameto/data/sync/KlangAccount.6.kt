/*
 * Filters the server's device list against the verified roster and the locally stored removals,
 * and removes a device by sealing a roster that no longer lists it. Removal reads the verified
 * roster and its version, then seals the shortened roster with the keyring. It sends the sealed
 * roster and version with the request, and on success stores the new roster and records the id as
 * removed. A roster_changed conflict restarts from a freshly read roster. The stored removed set
 * is shared with devicesToUpdate, so removed devices stay out of later results.
 */
package com.drameto.data.sync

// This file shows part 6 of 15 of the KlangAccount class. This part holds the
// roster checks, the device-list queries and the removal flows for a device.
// Members declared in other parts that this code uses:
//   suspend fun verifiedRoster(): Pair<Roster, Int>?
//   private suspend fun changeRoster(change: (Roster) -> Roster)
//   private suspend fun update(change: (Stored) -> Stored)
//   fun keyring(): Keyring?
//   private fun stored(): Stored
class KlangAccount(internal val api: KlangApi) : AuthTokens {

    // Thrown when the account's roster isn't available in verified form.
    class RosterUnverified : IllegalStateException(
        "the account's device list doesn't verify"
    )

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
        repeat(5) {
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
                update { it.copy(roster = without, removed = it.removed + id) }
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
}
