/*
 * Declares, as suspending functions, every request the app makes to the Klang server, grouped by
 * accounts, devices and rosters, key rotation, the record feed, device linking, recovery, starting
 * over and password change. Calls that act on a signed-in account take `AuthTokens`. Pre-session
 * calls such as signup, salt, signin, the joining side of linking and recovery start take an
 * email, a link secret or a recovery token instead. Rotation is a sequence: `rotationStart` opens
 * it, and the rows, stage and commit calls all name the same `rotationId`.
 */
package com.drameto.data.sync

/**
 * The surface of the Klang server this app speaks.
 */
interface KlangApi {

    // ---- accounts ----

    suspend fun signupCode(email: String)
    /**
     * Exchanges the signup request for a new `Session`. `signupCode` takes only the email, so it
     * can be called before this.
     */
    suspend fun signup(request: SignupRequest): Session
    /**
     * Needs only the email and no tokens, so it can be fetched before a session exists.
     */
    suspend fun salt(email: String): ByteArray
    /**
     * Returns a `SigninResult` rather than a `Session` directly.
     */
    suspend fun signin(email: String, authKey: ByteArray, deviceName: String): SigninResult
    /**
     * Trades a refresh token for a fresh `Session` without the password.
     */
    suspend fun refresh(refreshToken: String): Session

    // ---- devices & epochs ----

    suspend fun devices(auth: AuthTokens): List<Device>

    /**
     * Revoke a device's record. `authKey`/`roster`/`rosterVersion` may be omitted (passed as null).
     */
    suspend fun removeDevice(
        auth: AuthTokens, deviceId: String, authKey: ByteArray? = null,
        roster: ByteArray? = null, rosterVersion: Int? = null,
    )

    /**
     * Returns the roster as a `RosterAnswer`, not bare bytes.
     */
    suspend fun roster(auth: AuthTokens): RosterAnswer
    /**
     * `ifVersion` is the roster version this write is made against.
     */
    suspend fun putRoster(auth: AuthTokens, roster: ByteArray, ifVersion: Int)

    /**
     * `fromGen` is the key generation being left, and `removing` names what the rotation drops.
     */
    suspend fun rotationStart(auth: AuthTokens, fromGen: Int, removing: String?): RotationStart
    /**
     * Pages through one collection, with rows after the `after` marker. `since` may be omitted.
     */
    suspend fun rotationRows(auth: AuthTokens, rotationId: String, collection: String, after: String?, since: Long? = null): RotationRows
    /**
     * Sends re-sealed records for the rotation named by `rotationId`.
     */
    suspend fun rotationStage(auth: AuthTokens, rotationId: String, records: List<StagedRecord>)
    /**
     * Ends the rotation that the rows and stage calls built up.
     */
    suspend fun rotationCommit(auth: AuthTokens, rotationId: String, commit: RotationCommit)

    // ---- the feed ----

    suspend fun pull(auth: AuthTokens, since: Long): PullResult
    /**
     * `keyGen` defaults to 0 when the caller gives no generation.
     */
    suspend fun push(auth: AuthTokens, records: List<PushRecord>, keyGen: Int = 0): PushResult

    // ---- linking a new device ----

    /** [kemPublicKey] is the joining device's own public KEM key, or null when it has none. */
    suspend fun linkStart(
        deviceName: String, publicKey: ByteArray, kemPublicKey: ByteArray?,
    ): LinkStart
    /**
     * Called by the joining device, keyed by link id and secret. `seen` is the last status it saw.
     */
    suspend fun linkPoll(linkId: String, secret: String, seen: LinkStatus): LinkPoll
    /**
     * Sends a commitment before `linkReveal` discloses the nonce.
     */
    suspend fun linkCommit(linkId: String, secret: String, commitment: ByteArray)
    /**
     * Discloses the nonce that the earlier commitment bound.
     */
    suspend fun linkReveal(linkId: String, secret: String, nonce: ByteArray)
    /**
     * Signed-in side: looks up a link by its code without claiming it.
     */
    suspend fun linkPeek(auth: AuthTokens, code: String): LinkPeek
    /**
     * `kemCiphertext` is null when the joining device offered no KEM key.
     */
    suspend fun linkClaim(auth: AuthTokens, code: String, publicKey: ByteArray, kemCiphertext: ByteArray?): LinkClaim
    /**
     * Signed-in counterpart of `linkPoll`, with the same `seen` status argument.
     */
    suspend fun linkPeer(auth: AuthTokens, linkId: String, seen: LinkStatus): LinkPeer
    /**
     * Signed-in side's own nonce for the link.
     */
    suspend fun linkNonce(auth: AuthTokens, linkId: String, nonce: ByteArray)
    /**
     * Delivers the sealed box that `LinkBox.open` reads on the joining device. `keyGen` defaults
     * to 0.
     */
    suspend fun linkApprove(auth: AuthTokens, linkId: String, box: ByteArray, keyGen: Int = 0)

    /**
     * The server's record of this account's keys.
     */
    suspend fun keysMine(auth: AuthTokens): KeysMine

    // ---- recovery: set it up here, spend it in Recover ----

    /**
     * Issue a recovery code. `authKey` proves the write; [keyGen], [recoveryKemPrivate],
     * [recoveryKemBox], [roster] and [rosterVersion] may be left at their defaults.
     */
    suspend fun newRecoveryCode(
        auth: AuthTokens, authKey: ByteArray, recoveryWrappedKey: ByteArray,
        recoveryAuth: ByteArray, keyGen: Int = 0,
        recoveryKemPrivate: ByteArray? = null, recoveryKemBox: ByteArray? = null,
        roster: ByteArray? = null, rosterVersion: Int = 0,
    )

    /**
     * Re-send the recovery KEM material for a roster that has moved on.
     */
    suspend fun recoveryKem(
        auth: AuthTokens, recoveryAuth: ByteArray, keyGen: Int,
        recoveryKemPrivate: ByteArray, recoveryKemBox: ByteArray,
        roster: ByteArray, rosterVersion: Int,
    )

    /**
     * Proves the recovery code by `recoveryAuth` and needs no session.
     */
    suspend fun recoverStart(email: String, recoveryAuth: ByteArray): RecoverStartResult
    /**
     * Installs a new salt, auth key and wrapped key under the recover token, and returns a
     * `Session`.
     */
    suspend fun recoverFinish(
        recoverToken: String, newSalt: ByteArray, newAuthKey: ByteArray,
        newWrappedKey: ByteArray, deviceName: String, keyGen: Int = 0,
    ): Session

    // ---- start over ----

    suspend fun startOverCode(email: String)
    /**
     * Uses the same request type as `signup`, after `startOverCode`.
     */
    suspend fun startOver(request: SignupRequest): Session
    /**
     * Requires the auth key in addition to tokens.
     */
    suspend fun deleteAccount(auth: AuthTokens, authKey: ByteArray)

    // ---- connect tickets ----

    suspend fun connectTicket(auth: AuthTokens, kind: String): ConnectTicket

    // ---- device names ----

    /** Rename a device. */
    suspend fun renameDevice(auth: AuthTokens, deviceId: String, name: String)

    // ---- the password itself ----

    /**
     * Change the account password: prove the old one (its auth-key) and replace the vault binding
     * (salt + wrapped library key) in the same request.
     */
    suspend fun changePassword(
        auth: AuthTokens, authKey: ByteArray, newSalt: ByteArray,
        newAuthKey: ByteArray, newWrappedKey: ByteArray, keyGen: Int = 0,
    )
}
