/*
 * Stand-in for the artist signatures API (which can't be reached from here): a small HTTPS server on
 * this machine that answers what com.drameto.data.covers.ArtistSignatures and
 * com.drameto.desktop.ui.SignatureFetch ask, for the artists of the catalogue stand-in
 * (stubs.catalogue.Catalogue):
 *  - GET /v1/signatures?artist= : {"signatures":[{asset{url,format,width,height}, license,
 *    verification}]} for an artist it holds a signature of, else 404 (a miss). Northbound Echo,
 *    a band, has none;
 *  - GET /files/<Name>_signature.png : the signature, the artist's name written in dark ink on a
 *    transparent ground, served from its own host (the host the request named).
 * The app takes https only, so it answers over TLS with a certificate made for the run by
 * stubs/signatures/cert.sh, which the app trusts through -Djavax.net.ssl.trustStore.
 *
 * Point the app at it with -Dklang.signatures.api=https://127.0.0.1:<port>. Standalone:
 *   mvn -B -q exec:java -Dmain.class=stubs.signatures.SignatureServerKt -Dexec.args="8799 /tmp/klang-cert/server.p12"
 * Tests start it in-process with SignatureServer.start(port = 0, keyStore).
 */
package stubs.signatures

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.geom.CubicCurve2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import stubs.catalogue.Catalogue
import stubs.send
import stubs.serve

/** A running stand-in; [base] is what klang.signatures.api should hold. */
class SignatureServer private constructor(private val server: HttpsServer) : AutoCloseable {
    val port: Int get() = server.address.port
    val base: String get() = "https://127.0.0.1:$port"

    override fun close() = server.stop(0)

    /** The catalogue artist named [name] (case aside) that has a signature here. */
    private fun signed(name: String) =
        Catalogue.artists.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) && it.name !in UNSIGNED }

    private fun fileOf(name: String) = name.replace(' ', '_') + "_signature.png"

    /** The name written in a slanted hand with an underline stroke, as a PNG. */
    private fun png(name: String): ByteArray {
        val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(0x1B, 0x1F, 0x3A)
        g.font = Font(Font.SERIF, Font.ITALIC, 96)
        g.drawString(name, 30, 130)
        val width = g.fontMetrics.stringWidth(name)
        g.stroke = BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.draw(CubicCurve2D.Float(30f, 165f, 30f + width / 3f, 150f, 30f + width * 2 / 3f, 185f, 40f + width, 158f))
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
        val artist = (ex.requestURI.rawQuery ?: "").split('&').firstOrNull { it.startsWith("artist=") }
            ?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (status, type, body) = when {
            path == "/v1/signatures" && artist != null -> signed(artist)?.let { a ->
                Triple(200, "application/json", buildJsonObject {
                    put("signatures", buildJsonArray {
                        add(buildJsonObject {
                            put("asset", buildJsonObject {
                                put("url", "https://$host/files/${fileOf(a.name)}")
                                put("format", "png")
                                put("width", WIDTH)
                                put("height", HEIGHT)
                            })
                            put("license", buildJsonObject { put("name", "PD-signature"); put("status", "known") })
                            put("verification", "verified")
                        })
                    })
                }.toString().toByteArray())
            }
            path.startsWith("/files/") -> Catalogue.artists.firstOrNull { fileOf(it.name) == path.removePrefix("/files/") }
                ?.let { signed(it.name) }?.let { Triple(200, "image/png", png(it.name)) }
            else -> null
        } ?: Triple(404, "application/json", """{"error":"not found"}""".toByteArray())
        send(ex, status, type, body)
    }

    companion object {
        private const val WIDTH = 900
        private const val HEIGHT = 200

        /** Catalogue artists with no signature here. */
        private val UNSIGNED = setOf("Northbound Echo")

        /**
         * Starts a stand-in on 127.0.0.1:[port] (0 picks a free port) that answers over TLS with the
         * key in the PKCS12 [keyStore] (cert.sh's server.p12).
         */
        fun start(port: Int = 0, keyStore: File, password: String = "klang-run"): SignatureServer {
            val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
            val tls = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }.keyManagers, null, null)
            }
            val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
            https.httpsConfigurator = HttpsConfigurator(tls)
            val stub = SignatureServer(https)
            https.serve("/", "signatures-stub") { stub.handle(it) }
            return stub
        }
    }
}

fun main(args: Array<String>) {
    val server = SignatureServer.start(args.firstOrNull()?.toInt() ?: 8799, File(args.getOrNull(1) ?: "/tmp/klang-cert/server.p12"))
    println("Artist signatures stand-in on ${server.base} (-Dklang.signatures.api=${server.base})")
    Thread.currentThread().join()
}
