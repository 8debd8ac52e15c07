/*
 * The Klang account server over HTTPS: every KlangApi call is one JSON POST to <base>/v1/<call>,
 * authenticated calls carrying "Authorization: Bearer <access token>". Byte fields travel as
 * unpadded base64url strings (Bytes). A 401 on an authenticated call asks the tokens for a new
 * access token once and repeats the call. Statuses and error bodies ({"error": code}) become the
 * typed ApiError subclasses, and an IOException becomes ApiError.Network. The base address is
 * [BASE]; the system property klang.api.url points the client at another server (a local stand-in).
 */
package com.drameto.data.sync

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns each KlangApi method into one POST and maps the JSON answer back into the interface's
 * result types. Every public method builds its body with obj, which drops nulls and encodes byte
 * arrays, then hands it to call. call sends through send, retries once after a 401 when auth is
 * given, and returns the parsed body or throws the ApiError chosen by errorOf. The extension
 * helpers then read fields out of the answer. The class keeps no state between calls beyond base
 * and client, and instances built with the default client share the one lazy defaultClient.
 */
class HttpKlangApi(
    private val base: String = System.getProperty("klang.api.url") ?: BASE,
    private val client: OkHttpClient = defaultClient,
) : KlangApi {

    /** A raw answer: status, the Retry-After header and the body text. */
    class Raw(val code: Int, val retryAfter: String?, val body: String)

    private suspend fun send(path: String, body: JSONObject, token: String?): Raw {
        val request = Request.Builder()
            .url(base.trimEnd('/') + "/v1/" + path)
            .post(body.toString().toRequestBody(JSON))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        /**
         * The call is enqueued rather than executed, so the coroutine suspends instead of blocking
         * a thread. invokeOnCancellation ties coroutine cancellation to this call object.
         */
        val call = client.newCall(request)
        return try {
            suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation(RawCallCancel(call))
                call.enqueue(RawCallback(cont))
            }
        } catch (e: IOException) {
            // Only IOException is wrapped as ApiError.Network; any other exception leaves send
            // unchanged.
            throw ApiError.Network(e)
        }
    }

    /** One call; with [auth], a 401 refreshes the access token once and repeats. */
    private suspend fun call(path: String, auth: AuthTokens?, body: JSONObject = JSONObject()): JSONObject {
        // When auth is null, the token is null and the request goes out without an Authorization
        // header.
        var raw = send(path, body, auth?.accessToken())
        // The repeat happens at most once with the same body. If the second answer is also 401,
        // errorOf turns it into Unauthorized. With OnceTokens, refreshAfterUnauthorized throws
        // Unauthorized itself before any repeat is sent.
        if (raw.code == 401 && auth != null) raw = send(path, body, auth.refreshAfterUnauthorized())
        // Any 2xx with a blank body counts as an empty object. Callers that then read required
        // fields with getString or getLong throw JSONException, which is not mapped to an
        // ApiError.
        if (raw.code in 200..299) return if (raw.body.isBlank()) JSONObject() else JSONObject(raw.body)
        throw errorOf(raw)
    }

    /**
     * The order of the cases decides the outcome: 401, 404 and 429 win over any error code in the
     * body, and error codes win over the remaining statuses. For example, a 409 with
     * {"error":"records_changed","cursor":42} gives RecordsChanged(42), and a 409 with
     * {"error":"other"} gives Conflict("other").
     */
    private fun errorOf(raw: Raw): ApiError {
        val o = runCatching { JSONObject(raw.body) }.getOrNull()
        // A body that is not a JSON object, or lacks "error", leaves code empty, so only the
        // status-based branches can match.
        val code = o?.optString("error").orEmpty()
        return when {
            raw.code == 401 -> ApiError.Unauthorized()
            raw.code == 404 -> ApiError.NotFound()
            // Retry-After is read as whole seconds, so "120" gives 120. A missing header or an
            // HTTP-date value fails toLongOrNull and falls back to 60.
            raw.code == 429 -> ApiError.RateLimited(raw.retryAfter?.trim()?.toLongOrNull() ?: 60)
            code == "wrong_key" -> ApiError.WrongKey()
            // A 410 means Expired whatever the body says.
            code == "expired" || raw.code == 410 -> ApiError.Expired()
            code == "too_many_devices" -> ApiError.TooManyDevices()
            // o is non-null here because code was read from it. A missing cursor reads as 0
            // through optLong.
            code == "records_changed" -> ApiError.RecordsChanged(o!!.optLong("cursor"))
            code == "quota_exceeded" -> ApiError.QuotaExceeded(o!!.optLong("used"), o.optLong("limit"))
            raw.code == 409 -> ApiError.Conflict(code)
            raw.code == 400 -> ApiError.BadRequest()
            // A 503 without an error code falls through to Server(503).
            raw.code == 503 && code.isNotEmpty() -> ApiError.Unavailable(code)
            else -> ApiError.Server(raw.code)
        }
    }

    // ---- json helpers ----

    private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
        // Null values are left out, so optional fields are absent rather than JSON null. For
        // example, obj("id" to "d1", "authKey" to null) gives {"id":"d1"}. ByteArray values become
        // Bytes text; every other value is put as it is, and nested byte arrays are not converted.
        for ((k, v) in pairs) if (v != null) put(k, if (v is ByteArray) Bytes.encode(v) else v)
    }

    /**
     * Throws JSONException when the key is missing, so this is for fields the answer must carry.
     */
    private fun JSONObject.bytes(k: String): ByteArray = Bytes.decode(getString(k))
    /**
     * Absent keys and JSON null both give null.
     */
    private fun JSONObject.bytesOrNull(k: String): ByteArray? =
        if (has(k) && !isNull(k)) Bytes.decode(getString(k)) else null
    private fun JSONObject.stringOrNull(k: String): String? = if (has(k) && !isNull(k)) getString(k) else null
    private fun JSONObject.intOrNull(k: String): Int? = if (has(k) && !isNull(k)) getInt(k) else null
    /**
     * Throws JSONException if any element is not an object.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    /**
     * A missing array gives an empty list.
     */
    private fun JSONObject.list(k: String): List<JSONObject> = optJSONArray(k)?.objects().orEmpty()

    /**
     * All four fields are required. A missing one throws JSONException out of the calling method.
     */
    private fun session(o: JSONObject) = Session(
        o.getString("accessToken"), o.getLong("accessExpiresAt"), o.getString("refreshToken"), o.getString("deviceId"),
    )

    /**
     * Enum valueOf throws IllegalArgumentException for a status name LinkStatus does not define.
     */
    private fun status(o: JSONObject) = LinkStatus.valueOf(o.getString("status"))

    // ---- accounts ----

    override suspend fun signupCode(email: String) { call("signup/code", null, obj("email" to email)) }

    override suspend fun signup(request: SignupRequest): Session = session(call("signup", null, request.json()))

    /**
     * Shared by signup and startOver, which send the same fields.
     */
    private fun SignupRequest.json() = obj(
        "email" to email, "code" to code, "salt" to salt, "authKey" to authKey, "wrappedKey" to wrappedKey,
        "recoveryWrappedKey" to recoveryWrappedKey, "recoveryAuth" to recoveryAuth, "deviceName" to deviceName,
    )

    override suspend fun salt(email: String): ByteArray = call("salt", null, obj("email" to email)).bytes("salt")

    override suspend fun signin(email: String, authKey: ByteArray, deviceName: String): SigninResult {
        val o = call("signin", null, obj("email" to email, "authKey" to authKey, "deviceName" to deviceName))
        // A missing keyGen reads as 0, and keyring stays null when absent.
        return SigninResult(session(o.getJSONObject("session")), o.bytes("wrappedKey"), o.optInt("keyGen"), o.bytesOrNull("keyring"))
    }

    /**
     * Sent with auth null, so it never enters the 401 retry in call; the refresh token travels in
     * the body.
     */
    override suspend fun refresh(refreshToken: String): Session =
        session(call("refresh", null, obj("refreshToken" to refreshToken)))

    // ---- devices & rosters ----

    override suspend fun devices(auth: AuthTokens): List<Device> =
        call("devices", auth).list("devices").map {
            // lastSyncAt is null when absent or JSON null, current is false when absent, and kind
            // is optional.
            Device(
                it.getString("id"), it.getString("name"), it.getLong("createdAt"),
                if (it.has("lastSyncAt") && !it.isNull("lastSyncAt")) it.getLong("lastSyncAt") else null,
                it.optBoolean("current"), it.stringOrNull("kind"),
            )
        }

    override suspend fun removeDevice(
        auth: AuthTokens, deviceId: String, authKey: ByteArray?, roster: ByteArray?, rosterVersion: Int?,
    ) {
        // authKey, roster and rosterVersion are left out of the body when null.
        call("devices/remove", auth, obj("id" to deviceId, "authKey" to authKey, "roster" to roster, "rosterVersion" to rosterVersion))
    }

    override suspend fun roster(auth: AuthTokens): RosterAnswer {
        val o = call("roster", auth)
        // With no stored roster, this gives a null roster and version 0 when "version" is absent.
        return RosterAnswer(o.bytesOrNull("roster"), o.optInt("version"))
    }

    override suspend fun putRoster(auth: AuthTokens, roster: ByteArray, ifVersion: Int) {
        // ifVersion is sent for the server to compare. A refusing status comes back through
        // errorOf like any other.
        call("roster/put", auth, obj("roster" to roster, "ifVersion" to ifVersion))
    }

    // ---- rotation ----

    override suspend fun rotationStart(auth: AuthTokens, fromGen: Int, removing: String?): RotationStart {
        // removing is left out when null.
        val o = call("rotation/start", auth, obj("fromGen" to fromGen, "removing" to removing))
        // sessions is read as an array of strings, giving an empty list when missing. The cursor
        // is 0 when absent.
        return RotationStart(
            o.getString("rotationId"), o.bytesOrNull("roster"), o.optInt("rosterVersion"),
            o.optJSONArray("sessions")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty(),
            o.optLong("cursor"),
        )
    }

    override suspend fun rotationRows(
        auth: AuthTokens, rotationId: String, collection: String, after: String?, since: Long?,
    ): RotationRows {
        // after and since are omitted when null. The returned "next" is null when absent.
        val o = call("rotation/rows", auth, obj("rotationId" to rotationId, "collection" to collection, "after" to after, "since" to since))
        return RotationRows(o.list("rows").map { RotationRows.Row(it.getString("id"), it.bytes("data")) }, o.stringOrNull("next"))
    }

    override suspend fun rotationStage(auth: AuthTokens, rotationId: String, records: List<StagedRecord>) {
        // Each record's data goes through obj, so it is encoded as Bytes text.
        val rows = JSONArray(records.map { obj("collection" to it.collection, "oldId" to it.oldId, "newId" to it.newId, "data" to it.data) })
        call("rotation/stage", auth, obj("rotationId" to rotationId, "records" to rows))
    }

    override suspend fun rotationCommit(auth: AuthTokens, rotationId: String, commit: RotationCommit) {
        val c = commit
        // boxes is built by hand because obj converts only top-level byte arrays, not the values
        // of a nested map.
        val boxes = JSONObject().apply { c.boxes.forEach { (k, v) -> put(k, Bytes.encode(v)) } }
        call(
            "rotation/commit", auth,
            obj(
                "rotationId" to rotationId, "authKey" to c.authKey, "fromGen" to c.fromGen, "cursor" to c.cursor,
                "sessions" to JSONArray(c.sessions), "latest" to JSONArray(c.latest), "append" to c.append?.let(::JSONArray),
                "wrappedKey" to c.wrappedKey, "keyring" to c.keyring, "roster" to c.roster, "rosterVersion" to c.rosterVersion,
                "recoveryBox" to c.recoveryBox, "boxes" to boxes, "removing" to c.removing,
            ),
        )
    }

    // ---- the feed ----

    override suspend fun pull(auth: AuthTokens, since: Long): PullResult {
        // cursor is required, and more is false when absent.
        val o = call("pull", auth, obj("since" to since))
        return PullResult(
            o.list("records").map { PulledRecord(it.getString("collection"), it.getString("id"), it.getLong("version"), it.bytes("data")) },
            o.getLong("cursor"), o.optBoolean("more"),
        )
    }

    override suspend fun push(auth: AuthTokens, records: List<PushRecord>, keyGen: Int): PushResult {
        // Any null field of a record is left out of its row.
        val rows = JSONArray(records.map { obj("collection" to it.collection, "id" to it.id, "baseVersion" to it.baseVersion, "data" to it.data) })
        // keyGen travels once for the whole batch, beside the records.
        val o = call("push", auth, obj("records" to rows, "keyGen" to keyGen))
        return PushResult(
            o.list("accepted").map { Accepted(it.getString("collection"), it.getString("id"), it.getLong("version")) },
            o.list("conflicts").map { PushConflict(it.getString("collection"), it.getString("id"), it.getLong("version"), it.bytesOrNull("data")) },
            o.getLong("cursor"),
        )
    }

    // ---- linking ----

    override suspend fun linkStart(deviceName: String, publicKey: ByteArray, kemPublicKey: ByteArray?): LinkStart {
        // Called without auth. kemPublicKey is omitted when null.
        val o = call("link/start", null, obj("deviceName" to deviceName, "publicKey" to publicKey, "kemPublicKey" to kemPublicKey))
        return LinkStart(o.getString("linkId"), o.getString("secret"), o.getString("code"), o.getLong("expiresAt"))
    }

    override suspend fun linkPoll(linkId: String, secret: String, seen: LinkStatus): LinkPoll {
        // seen goes as the enum's name, the same form that status() parses back.
        val o = call("link/poll", null, obj("linkId" to linkId, "secret" to secret, "seen" to seen.name))
        return LinkPoll(
            status(o), o.bytesOrNull("peerPublicKey"), o.bytesOrNull("claimerNonce"), o.bytesOrNull("box"),
            o.optJSONObject("session")?.let(::session), o.bytesOrNull("kemCiphertext"),
        )
    }

    override suspend fun linkCommit(linkId: String, secret: String, commitment: ByteArray) {
        call("link/commit", null, obj("linkId" to linkId, "secret" to secret, "commitment" to commitment))
    }

    override suspend fun linkReveal(linkId: String, secret: String, nonce: ByteArray) {
        call("link/reveal", null, obj("linkId" to linkId, "secret" to secret, "nonce" to nonce))
    }

    override suspend fun linkPeek(auth: AuthTokens, code: String): LinkPeek {
        val o = call("link/peek", auth, obj("code" to code))
        // A missing kemPublicKey throws LinkTampered, not an ApiError, so callers catching only
        // ApiError do not see it as one.
        return LinkPeek(o.getString("deviceName"), o.bytesOrNull("kemPublicKey") ?: throw LinkTampered())
    }

    override suspend fun linkClaim(auth: AuthTokens, code: String, publicKey: ByteArray, kemCiphertext: ByteArray?): LinkClaim {
        val o = call("link/claim", auth, obj("code" to code, "publicKey" to publicKey, "kemCiphertext" to kemCiphertext))
        // Same rule as linkPeek: the peer's KEM key must be present, or LinkTampered is thrown.
        return LinkClaim(o.getString("linkId"), o.getString("deviceName"), o.bytes("publicKey"),
            o.bytesOrNull("kemPublicKey") ?: throw LinkTampered())
    }

    override suspend fun linkPeer(auth: AuthTokens, linkId: String, seen: LinkStatus): LinkPeer {
        val o = call("link/peer", auth, obj("linkId" to linkId, "seen" to seen.name))
        // commitment and nonce are each null until the answer carries them.
        return LinkPeer(status(o), o.bytesOrNull("commitment"), o.bytesOrNull("nonce"))
    }

    override suspend fun linkNonce(auth: AuthTokens, linkId: String, nonce: ByteArray) {
        call("link/nonce", auth, obj("linkId" to linkId, "nonce" to nonce))
    }

    override suspend fun linkApprove(auth: AuthTokens, linkId: String, box: ByteArray, keyGen: Int) {
        // keyGen is sent with the box.
        call("link/approve", auth, obj("linkId" to linkId, "box" to box, "keyGen" to keyGen))
    }

    override suspend fun keysMine(auth: AuthTokens): KeysMine {
        val o = call("keys/mine", auth)
        // gen is required; box and keyring may be absent.
        return KeysMine(o.getInt("gen"), o.bytesOrNull("box"), o.bytesOrNull("keyring"))
    }

    // ---- recovery ----

    override suspend fun newRecoveryCode(
        auth: AuthTokens, authKey: ByteArray, recoveryWrappedKey: ByteArray, recoveryAuth: ByteArray, keyGen: Int,
        recoveryKemPrivate: ByteArray?, recoveryKemBox: ByteArray?, roster: ByteArray?, rosterVersion: Int,
    ) {
        // recoveryKemPrivate, recoveryKemBox and roster are dropped when null; keyGen and
        // rosterVersion are always sent.
        call(
            "recovery/new", auth,
            obj(
                "authKey" to authKey, "recoveryWrappedKey" to recoveryWrappedKey, "recoveryAuth" to recoveryAuth,
                "keyGen" to keyGen, "recoveryKemPrivate" to recoveryKemPrivate, "recoveryKemBox" to recoveryKemBox,
                "roster" to roster, "rosterVersion" to rosterVersion,
            ),
        )
    }

    override suspend fun recoveryKem(
        auth: AuthTokens, recoveryAuth: ByteArray, keyGen: Int, recoveryKemPrivate: ByteArray,
        recoveryKemBox: ByteArray, roster: ByteArray, rosterVersion: Int,
    ) {
        // Every field here is non-null, so the body always carries all six.
        call(
            "recovery/kem", auth,
            obj(
                "recoveryAuth" to recoveryAuth, "keyGen" to keyGen, "recoveryKemPrivate" to recoveryKemPrivate,
                "recoveryKemBox" to recoveryKemBox, "roster" to roster, "rosterVersion" to rosterVersion,
            ),
        )
    }

    override suspend fun recoverStart(email: String, recoveryAuth: ByteArray): RecoverStartResult {
        val o = call("recover/start", null, obj("email" to email, "recoveryAuth" to recoveryAuth))
        // recoveryWrappedKey may be null, and keyGen is 0 when absent. recoverToken is required.
        return RecoverStartResult(
            o.bytesOrNull("recoveryWrappedKey"), o.getString("recoverToken"), o.optInt("keyGen"),
            o.bytesOrNull("recoveryKemPrivate"), o.bytesOrNull("recoveryKemBox"), o.bytesOrNull("keyring"),
        )
    }

    /**
     * The new values go out under the plain names "salt", "authKey" and "wrappedKey".
     */
    override suspend fun recoverFinish(
        recoverToken: String, newSalt: ByteArray, newAuthKey: ByteArray, newWrappedKey: ByteArray,
        deviceName: String, keyGen: Int,
    ): Session = session(
        call(
            "recover/finish", null,
            obj(
                "recoverToken" to recoverToken, "salt" to newSalt, "authKey" to newAuthKey,
                "wrappedKey" to newWrappedKey, "deviceName" to deviceName, "keyGen" to keyGen,
            ),
        ),
    )

    // ---- start over, delete, tickets, names, password ----

    override suspend fun startOverCode(email: String) { call("start-over/code", null, obj("email" to email)) }

    /**
     * Uses the same body as signup.
     */
    override suspend fun startOver(request: SignupRequest): Session = session(call("start-over", null, request.json()))

    override suspend fun deleteAccount(auth: AuthTokens, authKey: ByteArray) {
        // The body carries authKey alongside the access token.
        call("account/delete", auth, obj("authKey" to authKey))
    }

    override suspend fun connectTicket(auth: AuthTokens, kind: String): ConnectTicket {
        val o = call("connect/ticket", auth, obj("kind" to kind))
        // ticket and expiresAt are both required.
        return ConnectTicket(o.getString("ticket"), o.getLong("expiresAt"))
    }

    override suspend fun renameDevice(auth: AuthTokens, deviceId: String, name: String) {
        // The device goes as "id" and the new name as "name".
        call("devices/rename", auth, obj("id" to deviceId, "name" to name))
    }

    override suspend fun changePassword(
        auth: AuthTokens, authKey: ByteArray, newSalt: ByteArray, newAuthKey: ByteArray, newWrappedKey: ByteArray, keyGen: Int,
    ) {
        // The current key goes as "authKey" and the new one as "newAuthKey", while the new salt
        // and wrappedKey use the plain names.
        call(
            "password", auth,
            obj("authKey" to authKey, "salt" to newSalt, "newAuthKey" to newAuthKey, "wrappedKey" to newWrappedKey, "keyGen" to keyGen),
        )
    }

    /**
     * defaultClient is lazy, so it is built on first use and then shared by every instance that
     * keeps the default.
     */
    companion object {
        /** The account server this client speaks to unless klang.api.url says otherwise. */
        const val BASE = "https://account.klang.example"
        /**
         * Every request body is sent with this type.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
        // Link polls are long-polls, so reads may wait well past a normal answer.
        private val defaultClient by lazy {
            // Connecting may take 15 seconds and each read up to 90. No whole-call timeout is set
            // here, so OkHttp's default of none applies.
            OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS).build()
        }
    }
}
