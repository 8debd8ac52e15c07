/*
 * Checks that ArtistModel fills a signature from a SignatureServer reached over https, that
 * inkBitmap fetches and decodes it, and that ArtistSignatures.parse skips an entry it cannot
 * decode. The server's base address is passed through the klang.signatures.api property, which is
 * cleared in finally so later tests don't inherit it. The use block closes the server afterwards.
 */
package com.drameto.desktop.ui

import com.drameto.data.covers.ArtistSignatures
import com.drameto.data.innertube.StandIn
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import stubs.signatures.SignatureServer

/** The artist page's signature from the signatures stand-in over https (its run-made certificate is in the tests' trust store). */
class ArtistSignatureTest {
    @Test
    fun `the artist page shows the artist's signature in white ink, and an artist with none shows none`() = runBlocking {
        StandIn.start()
        // Port 0 lets the operating system choose a free port; the server presents the certificate
        // from the given PKCS12 file.
        SignatureServer.start(port = 0, keyStore = File("target/run-cert/server.p12")).use { server ->
            System.setProperty("klang.signatures.api", server.base)
            try {
                val page = ArtistModel("UCstubAriaVale00000000001", ArtistModel.Sources(play = { _, _, _ -> }), CoroutineScope(Dispatchers.IO))
                page.load()
                val signature = assertNotNull(page.state.value.signature)
                assertEquals(server.base + "/files/Aria_Vale_signature.png", signature.imageUrl)
                val ink = assertNotNull(inkBitmap(signature), "fetched from the API's own host, decoded and inked")
                // The inked bitmap keeps the image's size of 900 by 200.
                assertEquals(900 to 200, ink.width to ink.height)

                // This artist's page loads normally but has no signature entry, so the signature
                // stays null.
                val band = ArtistModel("UCstubNorthboundEcho00002", ArtistModel.Sources(play = { _, _, _ -> }), CoroutineScope(Dispatchers.IO))
                band.load()
                assertEquals("Northbound Echo", band.state.value.name)
                assertNull(band.state.value.signature)
            } finally {
                System.clearProperty("klang.signatures.api")
            }
        }
    }

    @Test
    fun `an entry whose file name can't be decoded is skipped, not a failed lookup`() {
        // The first URL holds "%_s", which is not a valid percent escape, so its name cannot be
        // decoded; parse skips that entry and returns the second.
        val body = """{"signatures":[{"asset":{"url":"https://x.example/files/Aria_Vale_100%_sig.png"}},
            {"asset":{"url":"https://x.example/files/Aria_Vale_signature.png"}}]}"""
        assertEquals("https://x.example/files/Aria_Vale_signature.png", ArtistSignatures.parse(body, "Aria Vale")?.imageUrl)
    }
}
