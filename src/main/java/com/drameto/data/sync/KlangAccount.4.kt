/*
 * Manages this device's account session by pairing server calls on api, which receives this object
 * as its AuthTokens, with the session kept in vault. Signing out always forgets the local session,
 * while deleting the account or removing this device forgets it only after the server call
 * succeeds. Password-derived keys are wiped on every path.
 */
package com.drameto.data.sync

class KlangAccount(
    internal val api: KlangApi,
    private val vault: AccountVault,
) : AuthTokens {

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

}
