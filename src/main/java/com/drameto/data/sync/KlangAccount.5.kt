/*
 * rotates an account's key from a password and reports why a rotation didn't happen. rotateKey and
 * finishPendingRotation share one sequence: derive the password keys, catch up with the server,
 * ask rotationBlocker, then call rotate, with the keys wiped in a finally block. the vault
 * supplies the email, any pending rotation and the removed device ids. latestCollections must be
 * set from outside before any rotation can pass.
 */
package com.drameto.data.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class KlangAccount(
    private val vault: AccountVault,
) : AuthTokens {

    // collection slugs held in memory. latestCollections stays null until known, which blocks
    // rotation.
    @Volatile var latestCollections: List<String>? = null
    @Volatile var appendCollections: List<String> = emptyList()

    enum class Removal { REMOVED, ROTATED, NO_RECOVERY, OUTDATED, NO_SYNC, PENDING }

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
}
