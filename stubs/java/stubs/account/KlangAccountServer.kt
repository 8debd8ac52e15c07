/*
 * Stand-in for the Klang account server (the host behind com.drameto.data.sync.HttpKlangApi, which
 * can't be reached from here): a small HTTP server on this machine that answers every KlangApi
 * call as the client expects it (JSON POST to /v1/<call>, "Authorization: Bearer <token>", byte
 * fields as unpadded base64url). It keeps accounts in memory: salt, a hash of the sign-in key, the
 * wrapped library key, recovery material, key generation and keyring, the sealed roster with its
 * version, devices with their sessions and key boxes, the record feed (one account-wide version
 * sequence), key rotations, device links (long-polled) and email codes. It never sees a password
 * or a key: it stores opaque blobs and checks only sign-in keys, codes, versions and tokens.
 * Email codes aren't mailed: they are printed and readable through [codeFor].
 *
 * Point the app at it with -Dklang.api.url=http://127.0.0.1:<port>. Standalone:
 *   mvn -q compile exec:java -Dmain.class=stubs.account.KlangAccountServerKt -Dexec.args=8787
 * Tests start it in-process with KlangAccountServer.start(port = 0).
 */
package stubs.account

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** A running stand-in; [base] is what klang.api.url should hold. */
class KlangAccountServer private constructor(private val server: HttpServer) : AutoCloseable {
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    private class Fail(val status: Int, val code: String, val extra: JSONObject = JSONObject()) : Exception(code)

    private class Device(val id: String, var name: String, val createdAt: Long, var kind: String?) {
        var lastSyncAt: Long? = null
        var box: String? = null
    }

    private class Tokens(val account: Account, val deviceId: String, val refresh: String, val expiresAt: Long)

    private class Row(val version: Long, val data: String)

    private class Rotation(val id: String, val account: Account, val fromGen: Int) {
        val staged = mutableListOf<JSONObject>()
    }

    private class Link(
        val id: String, val secret: String, val code: String, val expiresAt: Long,
        val deviceName: String, val publicKey: String, val kemPublicKey: String?,
    ) {
        var status = "PENDING"
        var account: Account? = null
        var claimerPublicKey: String? = null
        var kemCiphertext: String? = null
        var commitment: String? = null
        var claimerNonce: String? = null
        var nonce: String? = null
        var box: String? = null
        var session: JSONObject? = null
    }

    private class Account(var email: String) {
        val group = java.util.UUID.randomUUID().toString()
        var salt = ""
        var authHash = ""
        var wrappedKey = ""
        var recoveryWrappedKey: String? = null
        var recoveryAuthHash = ""
        var recoveryKemPrivate: String? = null
        var recoveryKemBox: String? = null
        var keyGen = 0
        var keyring: String? = null
        var roster: String? = null
        var rosterVersion = 0
        val devices = LinkedHashMap<String, Device>()
        val records = HashMap<String, Row>()
        var seq = 0L
    }

    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val accounts = HashMap<String, Account>()
    private val access = HashMap<String, Tokens>()
    private val refreshes = HashMap<String, Tokens>()
    private val codes = HashMap<String, String>()
    private val recoverTokens = HashMap<String, Account>()
    private val rotations = HashMap<String, Rotation>()
    private val links = HashMap<String, Link>()

    /** The last code "mailed" to [email], or null. */
    @Synchronized
    fun codeFor(email: String): String? = codes[email]

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (status, answer) = try {
            val call = ex.requestURI.path.removePrefix("/v1/")
            val text = ex.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to answer(call, body, token)
        } catch (f: Fail) {
            f.status to f.extra.put("error", f.code)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "bad_request")
        }
        val bytes = answer.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        if (status == 429) ex.responseHeaders.add("Retry-After", "30")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ---- helpers ----

    private fun now() = System.currentTimeMillis()
    private fun token(bytes: Int = 24): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })
    private fun hash(b64: String): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(b64.toByteArray()))
    private fun same(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())
    private fun norm(email: String) = email.trim().lowercase()
    private fun JSONObject.str(k: String): String? = if (has(k) && !isNull(k)) getString(k) else null

    private fun caller(token: String?): Tokens {
        val t = token?.let { access[it] } ?: throw Fail(401, "unauthorized")
        if (t.expiresAt < now() || t.deviceId !in t.account.devices) throw Fail(401, "unauthorized")
        return t
    }

    private fun session(account: Account, deviceId: String): JSONObject {
        val t = Tokens(account, deviceId, token(), now() + 60 * 60_000L)
        val a = token()
        access[a] = t
        refreshes[t.refresh] = t
        return JSONObject().put("accessToken", a).put("accessExpiresAt", t.expiresAt)
            .put("refreshToken", t.refresh).put("deviceId", deviceId)
    }

    private fun newDevice(account: Account, name: String): Device {
        if (account.devices.size >= 20) throw Fail(403, "too_many_devices")
        return Device(token(9), name, now(), "pc").also { account.devices[it.id] = it }
    }

    private fun revoke(account: Account, deviceId: String) {
        account.devices.remove(deviceId)
        access.values.removeIf { it.account === account && it.deviceId == deviceId }
        refreshes.values.removeIf { it.account === account && it.deviceId == deviceId }
    }

    private fun checkAuth(account: Account, authKey: String?) {
        if (authKey == null || !same(hash(authKey), account.authHash)) throw Fail(403, "wrong_key")
    }

    private fun checkCode(email: String, code: String) {
        val want = codes[email] ?: throw Fail(410, "expired")
        if (!same(want, code.trim())) throw Fail(400, "bad_request")
        codes.remove(email)
    }

    private fun mail(email: String) {
        val code = (100000 + random.nextInt(900000)).toString()
        codes[email] = code
        System.err.println("klang account stand-in: code for $email is $code")
    }

    private fun createFrom(account: Account, b: JSONObject): JSONObject {
        account.salt = b.getString("salt")
        account.authHash = hash(b.getString("authKey"))
        account.wrappedKey = b.getString("wrappedKey")
        account.recoveryWrappedKey = b.getString("recoveryWrappedKey")
        account.recoveryAuthHash = hash(b.getString("recoveryAuth"))
        val device = newDevice(account, b.getString("deviceName"))
        return session(account, device.id)
    }

    private fun putRosterChecked(account: Account, roster: String?, version: Int?) {
        if (roster == null) return
        if (version != account.rosterVersion) throw Fail(409, "roster_changed")
        account.roster = roster
        account.rosterVersion++
    }

    private val linkOrder = listOf("PENDING", "CLAIMED", "COMMITTED", "NONCED", "REVEALED", "APPROVED")

    private fun move(link: Link, from: String, to: String) {
        if (link.status != from) throw Fail(409, "wrong_state")
        link.status = to
        (this as Object).notifyAll()
    }

    /** Waits (releasing the lock) until the link's status differs from [seen], for up to 25 s. */
    private fun awaitChange(link: Link, seen: String) {
        val until = now() + 25_000
        while (link.status == seen && now() < until) {
            if (link.expiresAt < now() && link.status != "APPROVED") link.status = "EXPIRED"
            if (link.status != seen) break
            (this as Object).wait(500)
        }
    }

    private fun linkFor(b: JSONObject): Link {
        val link = links[b.getString("linkId")] ?: throw Fail(404, "not_found")
        if (link.expiresAt < now() && link.status != "APPROVED") link.status = "EXPIRED"
        return link
    }

    // ---- the calls ----

    @Synchronized
    private fun answer(call: String, b: JSONObject, token: String?): JSONObject {
        val ok = JSONObject()
        when (call) {
            "signup/code" -> {
                val email = norm(b.getString("email"))
                if (email in accounts) throw Fail(409, "account_exists")
                mail(email)
                return ok
            }
            "signup" -> {
                val email = norm(b.getString("email"))
                if (email in accounts) throw Fail(409, "account_exists")
                checkCode(email, b.getString("code"))
                return Account(email).let { accounts[email] = it; createFrom(it, b) }
            }
            "salt" -> {
                val email = norm(b.getString("email"))
                // An unknown email gets a stable made-up salt, so the answer doesn't tell who has an account.
                val salt = accounts[email]?.salt ?: Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(secret + email.toByteArray()).copyOf(16),
                )
                return ok.put("salt", salt)
            }
            "signin" -> {
                val account = accounts[norm(b.getString("email"))] ?: throw Fail(403, "wrong_key")
                checkAuth(account, b.str("authKey"))
                val device = newDevice(account, b.getString("deviceName"))
                return ok.put("session", session(account, device.id)).put("wrappedKey", account.wrappedKey)
                    .put("keyGen", account.keyGen).put("keyring", account.keyring ?: JSONObject.NULL)
            }
            "refresh" -> {
                val old = refreshes.remove(b.getString("refreshToken")) ?: throw Fail(401, "unauthorized")
                if (old.deviceId !in old.account.devices) throw Fail(401, "unauthorized")
                access.values.removeIf { it === old }
                return session(old.account, old.deviceId)
            }
            "recover/start" -> {
                val account = accounts[norm(b.getString("email"))] ?: throw Fail(403, "wrong_key")
                if (!same(hash(b.getString("recoveryAuth")), account.recoveryAuthHash)) throw Fail(403, "wrong_key")
                val t = token()
                recoverTokens[t] = account
                return ok.put("recoverToken", t).put("keyGen", account.keyGen)
                    .put("recoveryWrappedKey", account.recoveryWrappedKey ?: JSONObject.NULL)
                    .put("recoveryKemPrivate", account.recoveryKemPrivate ?: JSONObject.NULL)
                    .put("recoveryKemBox", account.recoveryKemBox ?: JSONObject.NULL)
                    .put("keyring", account.keyring ?: JSONObject.NULL)
            }
            "recover/finish" -> {
                val account = recoverTokens.remove(b.getString("recoverToken")) ?: throw Fail(401, "unauthorized")
                if (b.optInt("keyGen") != account.keyGen) throw Fail(409, "key_rotated")
                account.salt = b.getString("salt")
                account.authHash = hash(b.getString("authKey"))
                account.wrappedKey = b.getString("wrappedKey")
                return session(account, newDevice(account, b.getString("deviceName")).id)
            }
            "start-over/code" -> {
                val email = norm(b.getString("email"))
                if (email !in accounts) throw Fail(404, "not_found")
                mail(email)
                return ok
            }
            "start-over" -> {
                val email = norm(b.getString("email"))
                checkCode(email, b.getString("code"))
                accounts[email]?.let { old -> old.devices.keys.toList().forEach { revoke(old, it) } }
                return Account(email).let { accounts[email] = it; createFrom(it, b) }
            }
            "link/start" -> {
                val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
                val code = (1..8).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
                val link = Link(
                    token(12), token(), code, now() + 10 * 60_000L, b.getString("deviceName"),
                    b.getString("publicKey"), b.str("kemPublicKey"),
                )
                links[link.id] = link
                return ok.put("linkId", link.id).put("secret", link.secret).put("code", code).put("expiresAt", link.expiresAt)
            }
            "link/poll", "link/commit", "link/reveal" -> {
                val link = linkFor(b)
                if (!same(link.secret, b.getString("secret"))) throw Fail(401, "unauthorized")
                when (call) {
                    "link/commit" -> { link.commitment = b.getString("commitment"); move(link, "CLAIMED", "COMMITTED") }
                    "link/reveal" -> { link.nonce = b.getString("nonce"); move(link, "NONCED", "REVEALED") }
                    else -> {
                        awaitChange(link, b.getString("seen"))
                        return ok.put("status", link.status).put("peerPublicKey", link.claimerPublicKey ?: JSONObject.NULL)
                            .put("claimerNonce", link.claimerNonce ?: JSONObject.NULL).put("box", link.box ?: JSONObject.NULL)
                            .put("session", link.session ?: JSONObject.NULL).put("kemCiphertext", link.kemCiphertext ?: JSONObject.NULL)
                    }
                }
                return ok
            }
        }

        // Everything below needs a live session.
        val me = caller(token)
        val account = me.account
        val ownDevice = account.devices[me.deviceId]
        when (call) {
            "devices" -> {
                val list = JSONArray(account.devices.values.map { d ->
                    JSONObject().put("id", d.id).put("name", d.name).put("createdAt", d.createdAt)
                        .put("lastSyncAt", d.lastSyncAt ?: JSONObject.NULL).put("current", d.id == me.deviceId).put("kind", d.kind)
                })
                return ok.put("devices", list)
            }
            "devices/rename" -> {
                (account.devices[b.getString("id")] ?: throw Fail(404, "not_found")).name = b.getString("name")
            }
            "devices/remove" -> {
                val id = b.getString("id")
                if (id !in account.devices) throw Fail(404, "not_found")
                if (id != me.deviceId) {
                    checkAuth(account, b.str("authKey"))
                    putRosterChecked(account, b.str("roster"), if (b.has("rosterVersion")) b.getInt("rosterVersion") else null)
                }
                revoke(account, id)
            }
            "roster" -> return ok.put("roster", account.roster ?: JSONObject.NULL).put("version", account.rosterVersion)
            "roster/put" -> putRosterChecked(account, b.getString("roster"), b.getInt("ifVersion"))
            // The relay stand-in groups sockets by the text before the first ".": one account, one group.
            "connect/ticket" -> return ok.put("ticket", "${account.group}.${token()}").put("expiresAt", now() + 5 * 60_000L)
            "keys/mine" -> return ok.put("gen", account.keyGen).put("box", ownDevice?.box ?: JSONObject.NULL)
                .put("keyring", account.keyring ?: JSONObject.NULL)
            "push" -> {
                if (b.optInt("keyGen") < account.keyGen) throw Fail(409, "key_rotated")
                val accepted = JSONArray()
                val conflicts = JSONArray()
                for (r in b.getJSONArray("records").map { it as JSONObject }) {
                    val key = r.getString("collection") + "\u0000" + r.getString("id")
                    val current = account.records[key]
                    if ((current?.version ?: 0L) == r.getLong("baseVersion")) {
                        val row = Row(++account.seq, r.getString("data"))
                        account.records[key] = row
                        accepted.put(JSONObject().put("collection", r.getString("collection")).put("id", r.getString("id")).put("version", row.version))
                    } else {
                        conflicts.put(
                            JSONObject().put("collection", r.getString("collection")).put("id", r.getString("id"))
                                .put("version", current?.version ?: 0L).put("data", current?.data ?: JSONObject.NULL),
                        )
                    }
                }
                ownDevice?.lastSyncAt = now()
                return ok.put("accepted", accepted).put("conflicts", conflicts).put("cursor", account.seq)
            }
            "pull" -> {
                val since = b.getLong("since")
                val newer = account.records.entries.filter { it.value.version > since }.sortedBy { it.value.version }
                val page = newer.take(PAGE)
                ownDevice?.lastSyncAt = now()
                return ok.put("records", JSONArray(page.map { (k, row) ->
                    JSONObject().put("collection", k.substringBefore('\u0000')).put("id", k.substringAfter('\u0000'))
                        .put("version", row.version).put("data", row.data)
                })).put("cursor", page.lastOrNull()?.value?.version ?: maxOf(since, account.seq)).put("more", newer.size > PAGE)
            }
            "rotation/start" -> {
                if (b.getInt("fromGen") != account.keyGen) throw Fail(409, "key_rotated")
                val rotation = Rotation(token(12), account, account.keyGen)
                rotations[rotation.id] = rotation
                return ok.put("rotationId", rotation.id).put("roster", account.roster ?: JSONObject.NULL)
                    .put("rosterVersion", account.rosterVersion).put("sessions", JSONArray(account.devices.keys.toList()))
                    .put("cursor", account.seq)
            }
            "rotation/rows" -> {
                val rotation = rotations[b.getString("rotationId")]?.takeIf { it.account === account } ?: throw Fail(404, "not_found")
                val collection = b.getString("collection")
                val since = if (b.has("since") && !b.isNull("since")) b.getLong("since") else -1L
                val rows = rotation.account.records.entries
                    .filter { it.key.substringBefore('\u0000') == collection && it.value.version > since }
                    .map { JSONObject().put("id", it.key.substringAfter('\u0000')).put("data", it.value.data) }
                return ok.put("rows", JSONArray(rows)).put("next", JSONObject.NULL)
            }
            "rotation/stage" -> {
                val rotation = rotations[b.getString("rotationId")]?.takeIf { it.account === account } ?: throw Fail(404, "not_found")
                b.getJSONArray("records").forEach { rotation.staged += it as JSONObject }
            }
            "rotation/commit" -> {
                val rotation = rotations[b.getString("rotationId")]?.takeIf { it.account === account } ?: throw Fail(404, "not_found")
                checkAuth(account, b.str("authKey"))
                if (b.getInt("fromGen") != account.keyGen) throw Fail(409, "key_rotated")
                if (b.getInt("rosterVersion") != account.rosterVersion) throw Fail(409, "roster_changed")
                val sessions = b.getJSONArray("sessions").map { it as String }.toSet()
                if (sessions != account.devices.keys) throw Fail(409, "devices_changed")
                if (account.seq > b.getLong("cursor")) throw Fail(409, "records_changed", JSONObject().put("cursor", account.seq))
                for (s in rotation.staged) {
                    val c = s.getString("collection")
                    account.records.remove(c + "\u0000" + s.getString("oldId"))
                    account.records[c + "\u0000" + s.getString("newId")] = Row(++account.seq, s.getString("data"))
                }
                account.keyGen = rotation.fromGen + 1
                account.wrappedKey = b.getString("wrappedKey")
                account.keyring = b.getString("keyring")
                account.roster = b.getString("roster")
                account.rosterVersion++
                account.recoveryKemBox = b.getString("recoveryBox")
                val boxes = b.getJSONObject("boxes")
                account.devices.values.forEach { it.box = boxes.optString(it.id, null) }
                b.str("removing")?.let { revoke(account, it) }
                rotations.remove(rotation.id)
            }
            "link/peek" -> {
                val link = links.values.firstOrNull { it.code == b.getString("code") && it.status == "PENDING" && it.expiresAt > now() }
                    ?: throw Fail(404, "not_found")
                return ok.put("deviceName", link.deviceName).put("kemPublicKey", link.kemPublicKey ?: throw Fail(400, "bad_request"))
            }
            "link/claim" -> {
                val link = links.values.firstOrNull { it.code == b.getString("code") && it.expiresAt > now() }
                    ?: throw Fail(404, "not_found")
                link.claimerPublicKey = b.getString("publicKey")
                link.kemCiphertext = b.str("kemCiphertext")
                link.account = account
                move(link, "PENDING", "CLAIMED")
                return ok.put("linkId", link.id).put("deviceName", link.deviceName).put("publicKey", link.publicKey)
                    .put("kemPublicKey", link.kemPublicKey ?: JSONObject.NULL)
            }
            "link/peer", "link/nonce", "link/approve" -> {
                val link = linkFor(b)
                if (link.account !== account) throw Fail(404, "not_found")
                when (call) {
                    "link/nonce" -> { link.claimerNonce = b.getString("nonce"); move(link, "COMMITTED", "NONCED") }
                    "link/approve" -> {
                        if (b.optInt("keyGen") != account.keyGen) throw Fail(409, "key_rotated")
                        if (link.status != "REVEALED") throw Fail(409, "wrong_state")
                        link.box = b.getString("box")
                        link.session = session(account, newDevice(account, link.deviceName).id)
                        move(link, "REVEALED", "APPROVED")
                    }
                    else -> {
                        awaitChange(link, b.getString("seen"))
                        val revealed = linkOrder.indexOf(link.status) >= linkOrder.indexOf("REVEALED")
                        return ok.put("status", link.status).put("commitment", link.commitment ?: JSONObject.NULL)
                            .put("nonce", if (revealed) link.nonce else JSONObject.NULL)
                    }
                }
            }
            "recovery/new" -> {
                checkAuth(account, b.str("authKey"))
                if (b.optInt("keyGen") != account.keyGen) throw Fail(409, "key_rotated")
                putRosterChecked(account, b.str("roster"), b.optInt("rosterVersion"))
                account.recoveryWrappedKey = b.getString("recoveryWrappedKey")
                account.recoveryAuthHash = hash(b.getString("recoveryAuth"))
                account.recoveryKemPrivate = b.str("recoveryKemPrivate")
                account.recoveryKemBox = b.str("recoveryKemBox")
            }
            "recovery/kem" -> {
                if (!same(hash(b.getString("recoveryAuth")), account.recoveryAuthHash)) throw Fail(403, "wrong_key")
                if (b.optInt("keyGen") != account.keyGen) throw Fail(409, "key_rotated")
                putRosterChecked(account, b.getString("roster"), b.getInt("rosterVersion"))
                account.recoveryKemPrivate = b.getString("recoveryKemPrivate")
                account.recoveryKemBox = b.getString("recoveryKemBox")
            }
            "account/delete" -> {
                checkAuth(account, b.str("authKey"))
                account.devices.keys.toList().forEach { revoke(account, it) }
                accounts.remove(account.email)
            }
            "password" -> {
                checkAuth(account, b.str("authKey"))
                if (b.optInt("keyGen") != account.keyGen) throw Fail(409, "key_rotated")
                account.salt = b.getString("salt")
                account.authHash = hash(b.getString("newAuthKey"))
                account.wrappedKey = b.getString("wrappedKey")
            }
            else -> throw Fail(404, "not_found")
        }
        return ok
    }

    companion object {
        private const val PAGE = 500

        /** Starts a stand-in on 127.0.0.1:[port] (0 picks a free port). */
        fun start(port: Int = 0): KlangAccountServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
            val stub = KlangAccountServer(http)
            http.createContext("/v1/") { stub.handle(it) }
            // Link polls wait, so each request gets its own thread.
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "klang-account-stub").apply { isDaemon = true } }
            http.start()
            return stub
        }
    }
}

fun main(args: Array<String>) {
    val server = KlangAccountServer.start(args.firstOrNull()?.toInt() ?: 8787)
    println("Klang account stand-in on ${server.base} (-Dklang.api.url=${server.base})")
    Thread.currentThread().join()
}
