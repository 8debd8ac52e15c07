/*
 * Starts the desktop app, or with --self-check runs a list of built-in checks, prints each result
 * and exits with a status code. A normal start does its setup in a fixed order: it opens the
 * vault, claims the single instance, initializes preferences, account sync and Connect, and starts
 * the background services. Only then does it open a Compose application with a tray, a mini player
 * and the main window. The window's placement flows through windowMemoryOf into a shared `last`
 * state. Closing to the tray and quitting both save that state. Quitting and the JVM shutdown hook
 * both run saveStores.
 */
package com.drameto.desktop

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.drameto.data.Http
import com.drameto.data.connect.DeviceKind
import com.drameto.data.connect.KlangConnect
import com.drameto.data.download.DownloadEntry
import com.drameto.data.library.SongRef
import com.drameto.data.lyrics.Romanizer
import com.drameto.data.settings.AppSettings
import com.drameto.data.spotify.SpotifyWebPlayer
import com.drameto.data.storage.SealedFileSystem
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.KeyDerivation
import com.drameto.data.sync.LinkCrypto
import com.drameto.data.together.Schnorr
import com.drameto.desktop.account.DesktopAccountSync
import com.drameto.desktop.account.DesktopCore
import com.drameto.desktop.account.KlangAccountGate
import com.drameto.desktop.account.WindowsVaultCipher
import com.drameto.desktop.local.DesktopLocalMusic
import com.drameto.desktop.play.DesktopAutoplay
import com.drameto.desktop.play.DesktopConnectPlayer
import com.drameto.desktop.play.LikedDownloads
import com.drameto.desktop.play.Online
import com.drameto.desktop.play.QueueMemory
import com.drameto.desktop.ui.MiniPlayerWindow
import com.drameto.desktop.ui.spotifyCookie
import com.drameto.ui.components.Opening
import com.drameto.ui.components.OpeningReveal
import com.sun.jna.Native
import com.sun.net.httpserver.HttpServer
import java.awt.Dimension
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import okhttp3.Request
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.generators.MLDSAKeyPairGenerator
import org.bouncycastle.crypto.modes.XChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.MLDSAKeyGenerationParameters
import org.bouncycastle.crypto.params.MLDSAParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.signers.MLDSASigner
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.schabi.newpipe.extractor.utils.JavaScript

fun main(args: Array<String>) {
    // selfCheck ends the process itself through exitProcess, so none of the setup below runs: no
    // vault, no instance claim and no window.
    if ("--self-check" in args) return selfCheck()
    // The flag is used twice: it is passed negated to the instance claim, and once the window
    // first shows it minimizes the window so the app comes up in the taskbar.
    val startMinimized = "--minimized" in args
    // The vault must exist before an instance check can read it.
    StorageKey.init(appRoot, WindowsVaultCipher.storageKey)
    // An instance already running takes over the window; this one never opens a second.
    if (!SingleInstance.claim(appRoot, !startMinimized) { AppWindow.show() }) return
    // Keep the autostart entry pointing at the binary being run.
    StartWithWindows.installedExe?.let { exe ->
        Thread({ runCatching { StartWithWindows.follow(exe) } }, "startup-follow").apply {
            // A daemon thread never keeps the JVM alive, so a slow autostart update cannot hold up
            // exit.
            isDaemon = true
        }.start()
    }
    DesktopPrefs.init()
    DesktopCore.init(appContext)
    // Passing a lambda means the cookie is read each time the player asks for the account, not
    // once at startup.
    SpotifyWebPlayer.account = { spotifyCookie() }
    // This comes before KlangConnect.init because that call reads DesktopAccountSync.current.
    DesktopAccountSync.init(appContext)
    QueueMemory.start()
    // This PC is a Connect device before anything else plays.
    DesktopConnectPlayer.app.start()
    // The account goes in as a lambda, so Connect reads whichever account is current at each use.
    // flowOf(true) is a flow that emits true once and then completes.
    KlangConnect.init({ DesktopAccountSync.current.account }, DesktopAccountSync.current.signedIn,
        DesktopConnectPlayer.app, DeviceKind.PC, flowOf(true),
        0L, appContext.filesDir)
    KlangConnect.reachable("app", true)
    // This runs only after Connect has been initialized and marked reachable.
    QueueMemory.followOtherDevices()
    // The shutdown hook leaves the positions, queue and play counts on disk.
    Runtime.getRuntime().addShutdownHook(Thread({ saveStores() }, "save-stores"))
    DiscordPresence.start()
    LastFmDesktop.start()
    DesktopAutoplay.start()
    Online.start()
    DesktopLocalMusic.start(appContext.filesDir)
    // Because the scope uses a SupervisorJob, one failing child coroutine does not cancel the
    // others.
    LikedDownloads.start(CoroutineScope(SupervisorJob() + Dispatchers.Default))
    Addons.setLossless(true)
    // Loading FFmpeg now, on a daemon thread, keeps its first load away from the first play.
    Thread({ Ffmpeg.available }, "ffmpeg-load").apply { isDaemon = true }.start()
    // Images are fetched with the app's shared OkHttp client.
    SingletonImageLoader.setSafe { context ->
        ImageLoader.Builder(context)
            // The image cache lives in the sealed file system.
            .fileSystem(SealedFileSystem)
            .components {
                add(OkHttpNetworkFetcherFactory(callFactory = { Http.client }), Uri::class)
            }
            .build()
    }

    // Everything below is composition: the tray, the mini player and the main window stay alive
    // until exitApplication is called.
    application {
        // The last placement saved, restored on start.
        val saved = remember { WindowMemory.load() }
        // Example: a saved value of x=null, width=1200, height=800 and not maximized gives a
        // floating 1200 by 800 window centred on screen. Both x and y have to be present for an
        // absolute position to be used.
        val placement = rememberWindowState(
            placement = if (saved.maximized) WindowPlacement.Maximized else WindowPlacement.Floating,
            position = if (saved.x != null && saved.y != null) {
                WindowPosition(saved.x.dp, saved.y.dp)
            } else WindowPosition(Alignment.Center),
            size = DpSize(saved.width.dp, saved.height.dp),
        )
        // This starts at the loaded placement and is overwritten by the snapshot collector,
        // closeWindow and quitApp. It is the value saved on hide and on quit.
        val last = remember { mutableStateOf(saved) }
        // Keeps the last placement current as the user moves and resizes the window.
        LaunchedEffect(placement) {
            // snapshotFlow re-evaluates whenever the window's placement, position, size or
            // minimized state changes, and it skips results equal to the previous one. Example:
            // minimizing returns `last` unchanged, while maximizing keeps the floating bounds and
            // only sets maximized.
            snapshotFlow { windowMemoryOf(placement, last.value) }.collect { last.value = it }
        }
        // The lambda is rebuilt only when the window state or the application scope changes. This
        // lets the tray and other code quit with the placement saved.
        AppWindow.quit = remember(placement, this) { { quitApp(placement, last) } }

        // These are composed beside the main window, not inside it, so they keep working while
        // that window is hidden.
        KlangTray()
        MiniPlayerWindow()

        // Hiding only flips `visible`; the Window stays in composition, so its state and content
        // survive.
        val visible = AppWindow.visible.collectAsState()
        val onClose = remember(placement, this) { { closeWindow(placement, last) } }
        Window(
            onCloseRequest = onClose,
            state = placement,
            visible = visible.value,
            title = "Klang",
            icon = rememberLogo("logo/app.svg"),
            undecorated = WindowsFrame.drawn,
            transparent = WindowsFrame.transparent,
        ) {
            // Below this the now playing strip and sidebar start to crowd.
            window.minimumSize = Dimension(WindowMemory.MIN_WIDTH, WindowMemory.MIN_HEIGHT)
            // This sits directly in the content body, so it runs again on every recomposition of
            // the window content, as the minimum-size assignment above does.
            DesktopWindow.style(window)
            // Storing the window and the close and quit actions on DesktopWindow lets code outside
            // this composition, such as a drawn title bar, act on them.
            DesktopWindow.window = window
            DesktopWindow.close = remember(placement, this@application) { { closeWindow(placement, last) } }
            DesktopWindow.quit = remember(placement, this@application) { { quitApp(placement, last) } }
            // Restyles the frame whenever the window's placement changes.
            LaunchedEffect(Unit) {
                // snapshotFlow emits the current placement first and then every change to it.
                snapshotFlow { placement.placement }.collect { DesktopWindow.style(window) }
            }
            // Started minimized, the app comes up minimized in the taskbar.
            if (startMinimized) LaunchedEffect(Unit) { MinimizeWhenHidden(this@Window, placement).run() }
            // With a drawn frame, restyle it each time the window is shown.
            if (WindowsFrame.drawn) LaunchedEffect(visible.value) {
                // The effect restarts each time visibility flips, and it restyles only when the
                // window has just become visible.
                if (visible.value) DesktopWindow.style(window)
                InstallWindowsFrame(visible, this@Window).run()
            }
            // A second start, or the tray, brings this window forward.
            LaunchedEffect(Unit) { RaisesWatcher(placement, this@Window).run() }
            // Media keys and the Windows media overlay follow this window.
            LaunchedEffect(Unit) { MediaFollower(this@Window).run() }
            // The account syncs when the window gains focus.
            DisposableEffect(window) {
                val focus = AccountFocusListener()
                window.addWindowFocusListener(focus)
                FocusDisposable(this@Window, focus)
            }
            // Repaints the frame as the window gains and loses focus.
            DisposableEffect(window) {
                // Both focus directions repaint, so the frame is redrawn whether focus is gained
                // or lost. The event may be null, in which case nothing happens.
                val focus = object : WindowFocusListener {
                    override fun windowGainedFocus(e: WindowEvent?) {
                        e?.window?.repaint()
                    }

                    override fun windowLostFocus(e: WindowEvent?) {
                        e?.window?.repaint()
                    }
                }
                window.addWindowFocusListener(focus)
                // Removing the listener on dispose stops listeners from piling up if the effect
                // runs again for the window.
                onDispose { window.removeWindowFocusListener(focus) }
            }
            // Brings the window in front once it first composes.
            LaunchedEffect(Unit) { window.toFront() }
            // The account gate shows the app once an account is in place.
            KlangAccountGate { App() }
            // The update offer is composed in the same window as the gate, whether or not an
            // account is in place yet.
            UpdateOffer()

            // The intro plays once per process and yields to reduced motion.
            val opening = remember {
                // remember fixes the decision for the life of this composition. Opening.played,
                // set at the end, then keeps the intro from playing again anywhere in the same
                // process.
                mutableStateOf(
                    !Opening.played && AppSettings.ui.value.openingAnimation
                            && !AppSettings.ui.value.reduceAnimation
                )
            }
            if (opening.value) {
                // onDive is a remembered no-op, so its lambda stays the same object across
                // recompositions.
                OpeningReveal(
                    onDive = remember { { _: Float -> } },
                    onDone = remember {
                        {
                            Opening.played = true
                            opening.value = false
                        }
                    },
                )
            }
        }
    }
}

/** Runs every in-process proof of the desktop build, and with [network] also the ones that
 *  reach the network; each result is the check's report or its failure. */
fun selfChecks(network: Boolean = true): List<Pair<String, Result<String>>> = listOfNotNull(
    "FFmpeg decodes" to {
        // Each check throws through check or checkNotNull. The map at the end turns any throw into
        // a failed Result carrying its message, and the other checks still run.
        check(Ffmpeg.available) { "didn't load" }
        // The grabber here is given a file, so the bundled tone is copied to a temp file. The file
        // is deleted explicitly after decoding and again on exit.
        val file = File.createTempFile("selfcheck", ".webm").apply { deleteOnExit() }
        file.writeBytes(
            checkNotNull(Player::class.java.getResourceAsStream("/selfcheck/tone.webm")) { "tone missing" }
                .use { it.readBytes() }
        )
        var samples = 0L
        FFmpegFrameGrabber(file).use { grabber ->
            grabber.start()
            while (true) {
                val frame = grabber.grabSamples() ?: break
                // Each frame adds the limit of its first sample buffer, or 0 when it has none. The
                // total has to exceed 20,000 for the check to pass.
                samples += frame.samples?.firstOrNull()?.limit() ?: 0
            }
        }
        file.delete()
        check(samples > 20_000) { "only $samples samples" }
        "decoded Opus, $samples samples"
    },
    // The path a song takes: bytes served over local HTTP, relayed, then decoded.
    "Song through the relay" to {
        check(Ffmpeg.available) { "FFmpeg didn't load" }
        val tone = checkNotNull(Player::class.java.getResourceAsStream("/selfcheck/tone.webm")) { "tone missing" }
            .use { it.readBytes() }
        // The server binds to loopback on port 0, so the system picks a free port, which is read
        // back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 2)
        // The handler sends the whole tone with its exact length as the content length.
        server.createContext("/tone.webm") { exchange ->
            exchange.sendResponseHeaders(200, tone.size.toLong())
            exchange.responseBody.use { it.write(tone) }
        }
        server.start()
        try {
            // The check fails unless Relay.owns the value returned for the local URL.
            val input = Relay.input("http://127.0.0.1:${server.address.port}/tone.webm")
            check(Relay.owns(input)) { "not relayed" }
            var samples = 0L
            FFmpegFrameGrabber(input).use { grabber ->
                grabber.setOption("protocol_whitelist", "http,tcp")
                grabber.start()
                while (true) {
                    val frame = grabber.grabSamples() ?: break
                    samples += frame.samples?.firstOrNull()?.limit() ?: 0
                }
            }
            check(samples > 20_000) { "only $samples samples" }
            "decoded Opus through OkHttp, $samples samples"
        } finally {
            // Because this is in finally, the server stops even when decoding or a check throws.
            // The argument 0 means it does not wait for open exchanges.
            server.stop(0)
        }
    },
    "GraalJS" to {
        // The script uses optional chaining, at(-1) and nullish coalescing. For "abc", at(-1)
        // gives "c", so the result must be exactly "c".
        val result = JavaScript.run("var f = (a) => a?.at(-1) ?? 'x';", "f", *arrayOf("abc"))
        check(result == "c") { "got $result" }
        "ran"
    },
    "Windows data protection" to {
        val sealed = WindowsVaultCipher.seal(byteArrayOf(1, 2, 3))
        check(WindowsVaultCipher.open(sealed).contentEquals(byteArrayOf(1, 2, 3))) { "round trip failed" }
        "sealed and opened"
    },
    "Serialization" to {
        val ref = SongRef("selfcheck01", "Title", "Artist")
        val entry = DownloadEntry(ref, addedAt = 1L)
        val wire = Json.encodeToString(DownloadEntry.serializer(), entry)
        check(Json.decodeFromString(DownloadEntry.serializer(), wire) == entry) { "round trip failed" }
        "round trip"
    },
    "JNA" to {
        // Calling user32 proves the library loads and answers, not just that the class is present.
        val user32 = Native.load("user32", DpiCheck::class.java)
        val dpi = user32.GetDpiForSystem()
        check(dpi > 0) { "dpi $dpi" }
        "user32 answered, $dpi dpi"
    },
    "ICU" to {
        // single() throws unless exactly one line comes back, and that line must be neither null
        // nor blank.
        val lang = Romanizer.lines(listOf("안녕")).single()
        check(!lang.isNullOrBlank()) { "nothing" }
        "romanized: $lang"
    },
    "QR" to {
        // A 64 by 64 size is requested, and the check confirms the returned matrix is 64 wide.
        val matrix: BitMatrix = QRCodeWriter().encode(
            "klang://together/SELFCHECK", BarcodeFormat.QR_CODE, 64, 64,
        )
        check(matrix.width == 64) { "width ${matrix.width}" }
        "encoded"
    },
    "Signatures" to {
        val secret = Schnorr.newPrivateKey()
        val message = ByteArray(32) { it.toByte() }
        val signature = Schnorr.sign(message, secret)
        // The signature is verified against the public key derived from the same secret, so any
        // mismatch between sign, publicKey and verify fails the check.
        check(Schnorr.verify(message, Schnorr.publicKey(secret), signature)) { "didn't verify" }
        "signed and verified"
    },
    "BouncyCastle" to {
        val key = KeyDerivation.hkdf(ByteArray(32), "selfcheck")
        check(key.size == 32) { "no key" }
        "derived a key"
    },
    "WebSocket" to {
        // The class a WebSocket needs; loading it proves the dependency is present.
        Class.forName("okhttp3.internal.ws.RealWebSocket"); "OkHttp's loads"
    },
    "sntrup761" to {
        // The test passes only if the secret the sender gets from encapsulating to the device's
        // public key equals the secret the device recovers from the ciphertext.
        val device = LinkCrypto()
        val side = LinkCrypto.encapsulate(device.kemPublicKey)
        check(device.decapsulate(side.ciphertext).contentEquals(side.secret)) { "secrets differ" }
        "encapsulated and decapsulated"
    },
    "XChaCha20-Poly1305" to {
        // The key and nonce are constant, since only the round trip is checked.
        val key = KeyParameter(ByteArray(32) { 7 })
        val nonce = ByteArray(24) { 9 }
        val plain = "selfcheck".toByteArray()
        // When encrypting, getOutputSize leaves room for the 128-bit tag. processBytes writes n
        // bytes, doFinal writes the rest, and copyOf trims to the total. When decrypting, doFinal
        // checks the tag and throws if it does not match.
        fun run(encrypt: Boolean, input: ByteArray): ByteArray {
            val c = XChaCha20Poly1305().apply { init(encrypt, AEADParameters(key, 128, nonce)) }
            val out = ByteArray(c.getOutputSize(input.size))
            val n = c.processBytes(input, 0, input.size, out, 0)
            return out.copyOf(n + c.doFinal(out, n))
        }
        check(run(false, run(true, plain)).contentEquals(plain)) { "round trip failed" }
        "sealed and opened"
    },
    "Ed25519" to {
        // Each direction gets a fresh Ed25519Signer, one initialized with the private key to sign
        // and one with the public key to verify, both fed the same message.
        val kpg = Ed25519KeyPairGenerator().apply {
            init(Ed25519KeyGenerationParameters(SecureRandom()))
        }
        val pair = kpg.generateKeyPair()
        val msg = "selfcheck".toByteArray()
        val signer = Ed25519Signer().apply { init(true, pair.private); update(msg, 0, msg.size) }
        val sig = signer.generateSignature()
        val verifier = Ed25519Signer().apply { init(false, pair.public); update(msg, 0, msg.size) }
        check(verifier.verifySignature(sig)) { "didn't verify" }
        "signed and verified"
    },
    "ML-DSA-65" to {
        // This follows the same sign-then-verify pattern with ML-DSA-65 parameters and a freshly
        // generated key pair.
        val kpg = MLDSAKeyPairGenerator().apply {
            init(MLDSAKeyGenerationParameters(SecureRandom(), MLDSAParameters.ml_dsa_65))
        }
        val pair = kpg.generateKeyPair()
        val msg = "selfcheck".toByteArray()
        val signer = MLDSASigner().apply { init(true, pair.private); update(msg, 0, msg.size) }
        val sig = signer.generateSignature()
        val verifier = MLDSASigner().apply { init(false, pair.public); update(msg, 0, msg.size) }
        check(verifier.verifySignature(sig)) { "didn't verify" }
        "signed and verified"
    },
    if (network) "Post-quantum TLS" to {
        // The edge reports the key exchange the TLS handshake negotiated.
        val trace = Http.client.newCall(Request.Builder()
            .url("https://edge.example/cdn-cgi/trace").build())
            .execute().use { it.body.string() }
        // The check's report is the kex line itself.
        tlsKeyExchange(trace)
    } else null,
).map { (name, run) -> name to runCatching { run() } }

/** The `kex=` line of a trace, which has to name the post-quantum hybrid group. */
fun tlsKeyExchange(trace: String): String {
    // Lines are trimmed before matching, and kex is null when no line starts with "kex=". Example:
    // a trace with the lines "h=x" and "kex=X25519" fails with "not post-quantum: kex=X25519", and
    // one with no kex line fails with "no kex line".
    val kex = trace.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("kex=") }
    check(kex == "kex=X25519MLKEM768") { "not post-quantum: ${kex ?: "no kex line"}" }
    // After the check, kex cannot be null, so it is returned as a plain String.
    return kex
}

/**
 * Every result is printed as "name: ok, report" or "name: FAILED, error". The exit status is 1 if
 * any check failed and 0 otherwise.
 */
private fun selfCheck() {
    var failed = false
    for ((name, result) in selfChecks()) {
        val outcome = result.fold(
            onSuccess = { "ok, $it" },
            onFailure = {
                failed = true
                "FAILED, $it"
            },
        )
        println("$name: $outcome")
    }
    exitProcess(if (failed) 1 else 0)
}

/**
 * Example: a floating window at absolute (100, 80) that is 1200.7 by 800 dp becomes x=100, y=80,
 * width=1200, height=800, not maximized; the sizes are truncated by toInt.
 */
private fun windowMemoryOf(
    state: WindowState,
    before: WindowMemory.Placement,
): WindowMemory.Placement {
    // Minimized is neither a size nor where the user left it, so it keeps the last real one.
    if (state.isMinimized) return before
    // Maximized or fullscreen keeps the last floating bounds.
    if (state.placement != WindowPlacement.Floating) return before.copy(maximized = true)
    // A position that is not Absolute, such as the centred alignment used on first launch, keeps
    // the previous x and y.
    val at = state.position as? WindowPosition.Absolute
    return WindowMemory.Placement(
        x = at?.x?.value?.toInt() ?: before.x,
        y = at?.y?.value?.toInt() ?: before.y,
        width = state.size.width.value.toInt(),
        height = state.size.height.value.toInt(),
        maximized = false,
    )
}

// Each step runs on its own, so one failing store does not stop the others.
private fun saveStores() {
    // The steps run in the order written.
    runCatching { Player.settlePlay() }
    runCatching { Player.savePlace() }
    runCatching { QueueMemory.saveNow() }
    // A last sync, bounded so that exiting never waits long on the network.
    runCatching {
        // runBlocking blocks the calling thread, which is either the shutdown hook or the caller
        // of quitApp. withTimeoutOrNull cancels the sync after 3 seconds and yields null.
        if (DesktopAccountSync.isStarted) runBlocking {
            withTimeoutOrNull(3_000) { DesktopAccountSync.current.sync() }
        }
    }
    runCatching {
        if (DesktopAccountSync.isStarted) DesktopAccountSync.current.close()
    }
    runCatching { DesktopCore.flush() }
}

private fun ApplicationScope.quitApp(
    placement: WindowState,
    last: MutableState<WindowMemory.Placement>,
) {
    // The placement is saved before the stores, and exitApplication comes last, once everything
    // has been written.
    last.value = windowMemoryOf(placement, last.value).also { WindowMemory.save(placement = it) }
    saveStores()
    exitApplication()
}

private fun ApplicationScope.closeWindow(
    placement: WindowState,
    last: MutableState<WindowMemory.Placement>,
) {
    // closeAction turns the close-to-tray preference into either hiding the window or quitting the
    // app.
    when (closeAction(DesktopPrefs.closeToTray.value)) {
        CloseAction.HIDE -> {
            // Records where the window was, so showing it again puts it back there.
            last.value = windowMemoryOf(placement, last.value).also { WindowMemory.save(placement = it) }
            AppWindow.hide()
        }
        // Quitting saves the placement itself, so this branch does not record it first.
        CloseAction.QUIT -> quitApp(placement, last)
    }
}
