/*
 * Stand-in for Klang's update server (which can't be reached from here): a small HTTP server on
 * this machine that serves what com.drameto.desktop.DesktopUpdater fetches:
 *  - GET /klang/latest.json : the signed envelope {payload, signatureEd25519, signatureMlDsa} of
 *    the release published on it, or 404 while nothing is published;
 *  - GET /klang/<file> : the release's Windows file, whose size and BLAKE2b the payload names.
 * It signs with an Ed25519 and an ML-DSA-65 key pair of its own, made at each start. The app
 * trusts only its own publisher's keys, so it refuses every envelope this stand-in serves: that is
 * what a run here shows. A release can also be served tampered (the payload changed after it was
 * signed) or oversized (notes that take the envelope past the size the app reads).
 *
 * Point the app at it with -Dklang.update.url=http://127.0.0.1:<port>/klang/latest.json. Standalone:
 *   mvn -B -q exec:java -Dmain.class=stubs.update.UpdateServerKt -Dexec.args="9400 [version [tampered|oversized]]"
 * (no version: nothing is published). Tests start it in-process with UpdateServer.start(port = 0).
 */
package stubs.update

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.bouncycastle.crypto.Signer
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.generators.MLDSAKeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.MLDSAKeyGenerationParameters
import org.bouncycastle.crypto.params.MLDSAParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.signers.MLDSASigner
import org.bouncycastle.jcajce.provider.digest.Blake2b
import stubs.listen
import stubs.send
import stubs.serve

/** How a published release is served. */
enum class Look { SIGNED, TAMPERED, OVERSIZED }

/** A running stand-in; [url] is what klang.update.url should hold. */
class UpdateServer private constructor(private val server: HttpServer) : AutoCloseable {
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/klang/latest.json"

    /** The published version (null: nothing published) and how its envelope is served. */
    @Volatile var version: String? = null
    @Volatile var look: Look = Look.SIGNED

    private val random = SecureRandom()
    private val ed = Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(random)) }.generateKeyPair()
    private val mlDsa = MLDSAKeyPairGenerator().apply { init(MLDSAKeyGenerationParameters(random, MLDSAParameters.ml_dsa_65)) }.generateKeyPair()

    override fun close() = server.stop(0)

    private fun fileName(v: String) = "Klang-$v.msi"

    /** The release's file: bytes made from its version, 256 KiB. */
    private fun file(v: String) = ByteArray(256 * 1024) { (it * 31 + v.hashCode()).toByte() }

    private fun payload(v: String): String {
        val bytes = file(v)
        val parts = v.split('.').map { it.toIntOrNull() ?: 0 } + listOf(0, 0, 0)
        return buildJsonObject {
            put("schema", 1)
            put("version", v)
            put("versionCode", parts[0] * 10_000 + parts[1] * 100 + parts[2])
            put("issuedAt", System.currentTimeMillis())
            put("notes", if (look == Look.OVERSIZED) "Fixes and improvements. ".repeat(3_000) else "Fixes and improvements.")
            put("windows", buildJsonObject {
                put("file", fileName(v))
                put("bytes", bytes.size)
                put("blake2b", Blake2b.Blake2b512().digest(bytes).joinToString("") { "%02x".format(it) })
            })
        }.toString()
    }

    private fun sign(signer: Signer, text: String): String {
        val bytes = text.toByteArray(Charsets.US_ASCII)
        signer.update(bytes, 0, bytes.size)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signer.generateSignature())
    }

    private fun envelope(v: String): String {
        val b64 = { s: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray()) }
        val signed = b64(payload(v))
        val edSig = sign(Ed25519Signer().apply { init(true, ed.private) }, signed)
        val mlSig = sign(MLDSASigner().apply { init(true, mlDsa.private) }, signed)
        // Tampered: the payload is swapped after signing, for one that promises a later version.
        val served = if (look == Look.TAMPERED) b64(payload("$v.1")) else signed
        return buildJsonObject {
            put("payload", served)
            put("signatureEd25519", edSig)
            put("signatureMlDsa", mlSig)
        }.toString()
    }

    private fun handle(ex: HttpExchange) {
        val v = version
        val name = ex.requestURI.path.substringAfter("/klang/")
        val (status, body) = when {
            v == null -> 404 to "Nothing is published".toByteArray()
            name == "latest.json" -> 200 to envelope(v).toByteArray()
            name == fileName(v) -> 200 to file(v)
            else -> 404 to "No such file".toByteArray()
        }
        System.err.println("update stand-in: ${ex.requestMethod} ${ex.requestURI.path} -> $status")
        send(ex, status, if (name.endsWith(".json") && status == 200) "application/json" else "application/octet-stream", body)
    }

    companion object {
        /** Starts a stand-in on 127.0.0.1:[port] (0 picks a free port), publishing [version] if given. */
        fun start(port: Int = 0, version: String? = null, look: Look = Look.SIGNED): UpdateServer {
            val http = listen(port)
            val stub = UpdateServer(http).also { it.version = version; it.look = look }
            http.serve("/klang/", "update-stub") { stub.handle(it) }
            return stub
        }
    }
}

fun main(args: Array<String>) {
    val look = args.getOrNull(2)?.let { Look.valueOf(it.uppercase()) } ?: Look.SIGNED
    val server = UpdateServer.start(args.firstOrNull()?.toInt() ?: 9400, args.getOrNull(1), look)
    println("Update stand-in on ${server.url} (-Dklang.update.url=${server.url}), " +
        (server.version?.let { "publishing $it, ${look.name.lowercase()}" } ?: "nothing published"))
    Thread.currentThread().join()
}
