/*
 * Checks a signed update manifest over HTTP, caches the verified envelope in a sealed properties
 * file, and publishes any newer Windows release through the available flow. check() reads the
 * stored lastCheck and lastIssuedAt values, fetches and verifies the manifest, hands the raw text
 * to remember() and filters it through offerable(), while restore() offers the cached envelope
 * again without any network call. downloadAndInstall() checks once more, downloads the MSI into a
 * temp folder with size and BLAKE2b checks, then starts msiexec directly or through a generated
 * VBScript helper and ends the process. installFolder(), relaunchScript() and quote() build that
 * helper's text.
 */
package com.drameto.desktop

import com.drameto.data.Http
import com.drameto.data.settings.AppSettings
import com.drameto.data.storage.SealedFile
import com.drameto.data.update.FileDigest
import com.drameto.data.update.UpdateManifest
import com.drameto.data.update.copyExactly
import com.drameto.data.update.updateCheckDue
import java.io.File
import java.io.IOException
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.system.exitProcess
import kotlin.text.Charsets
import okhttp3.Request

/**
 * A single shared instance, so the available flow and the state file are shared by every caller in
 * the process.
 */
object DesktopUpdater {
    private val ENDPOINT get() = UpdateManifest.URL
    /**
     * Passed with publicKeyMlDsa to every UpdateManifest.parse call in this object. As an internal
     * var, other code in the module can replace it before a check runs.
     */
    internal var publicKeyEd25519 = "MCowBQYDK2VwAyEARxJGjspYn06rQ/jPHTay2WJ0Ep3rS0wcmw4qTd/knw4="
    internal var publicKeyMlDsa = "MIIHsjALBglghkgBZQMEAxIDggehAF21jUxIhLY6V7oQqGJ2Bl9U2vsJ/Vq2u8Snxc0x7EztZGBASDSqbd0dFj71l4tJ69bFAT4qPz9SsBNNW2hHSvtczT8o037E1K4+rbsn3DsAiGAHLDi9FFgvhV7gDqZYbuaxfQu179x1bGlZz64V1T/eNsMKpKYvNk5Me6ve5UA+Ko0QgrL3DWX0k4FK+TRbYx9e+/wp2l+WavCY7KYe/NGsYZeJEtm5O8cFLBpaSlfOXPpzmHCyMs3K/mJO7iv7AtBbPuUKOUjJMnyKk/b4qFHPd0AILRF6Mw3fyFMNFHw14QTCpIyEv7cJJgzv4OE8POZ+hyAwfNti8u3LLLCwywvL2O1oqd8cnpfXLZtOrSa3dXhuK1Ur1CYuCkOmysaJBEUdqsCjaHdYhKi0cwtlVywI1Rnrp09rH84y/6A9k0brnH6mWnM+lH/AwnrkxS3fooN70zYqgdAkjcoq6dMuCo4aIGf5VrPnQ2+aMYeHyiar7Vj1Wiwch0QWoCYSSrPaQke/jgoN1UbqYNtEOwIdOys//7M7chQTIsL8Yf1vokZwR4bSGaD033XC5jrqxhFRN2wKpK7Oy3viQApgnMqhjKOYuajA+WvR+KDHe0R6K9cETFkG+j3VqipFZ7Te6LmCHzPWr09oIe+ub/v+57JjSfX4/ggWno+1AwqYK7xV3ns1Gn3uLimjDMOs++sd+sk0nAy8RZpqIM5TABKjB20bOAUD65tSr7TSM3ZlB37ZBRdaZcutAqCDMaRZEifOLq4z3vIePi++s7nfqWAQf7GOqQZElIt6iuwKYaza/Pvgfmh7RAWbG/fwUNZbW5H9+z3b27GuidSGtJ9JjEi59JHh+9rdpo+hFRuQ1hwHtxjhqcKS1swPsYqKeVYxolAshAB9SIIh8TbkM3KI/yAbeowma9gmEjr7IXTSdLbErqEDAlbLLs1Y4/OOa6qjbf2gS6gfnwYB66OEocG74VdZhplTlZzhmMUKZtfDoCf3pAyNVIwaRlniMV1uAxNNbmZPOedWHNrSjnkVc9yyKBrPyeYcSNvpHb8G0sZ9sVeZ14f7vA7l5x9mp1nURpSSz9j564fCdUv5P2ZD2ltsF9PvVvsbRqYZ8E3PJB9cIfA6GticG9bjWGiZwsHD+1ZdxwAvTjWlXVsEcWjcaRqbZrlXAR4aj8B9zGWaIusv+tdK5xu4xAxHly7mb5dyym71V15c1UVrwR4FnAMgyVwbtzDYqRmndeM4h1/AM6ovRSsS5ttp/9S/KhwkdfjCqcQFMp7Z4qn0t+yYAPVv9t0CFugv3q+QSL0RQAdQNGZXz/9beDVQrpUC3zQ19m8y0PzENXG2y5dbbN1XzSuU+ubG/PjF56Mj52sUUhrEVM/gnxAiDZZyG5lbqS2V/hIs3fcApWXQ0qGLzl/fx4DliIzqLk9c6Cw3TX4gfLMbW3NwdlQbdVK7NIxLoION0hjR9Chv8f3Bp9TBGkcXSWhoJuwzN2rpv+dtGklEiUl//+FcGED18Tvsuhsgu9/Kv5Fa+nfm2CeXER3wr2dnQ1DxkwNtRaAo6YFEEPDNxFiDT/dZF+/2RTz899yDefAsFckMbVu9RG4jRQ94EXHWR3AbM4620FIIXltNM5y8EIDSeBRobu6SmXhhQnl4/Knb3OnKh4dhYK3I5y4wvE6VO4j7Eh56xnTqFOvXa1PLZ1tnp3Ge4tKicVDLYADLH9AwmQLu+gf83ogJ7DjVK/PaH1cdLA8F4zUJ5RU1kuwdLBnuwpPq/qxZwMNB9c8NN5zuagiCThZOZmJu+wjlSzAXmdgUJG7kDWjrodRzL3h6KZUfZ0cT1LWcsNbh3AuBvoRzbPBaVqfCh5n8eQK7JNzKpAaE0tN5ngzrIC9lFnBz1G0CzBTMEkyZyDAUKmMT95NPh83YuszcEgfRrfzyPQXoYR6kSV3fpZGH2FL6eG1oNygz/KDViWKHgGYBcqSOXELwWXpmJeamu0TU7VaG59v7dhu30v67jW+ks8NSM+aDJizHDrqUBy0e8BiitrwQF7AvB8D13a4yQOpqY32ylDGSjh3GUsXr0ta0K7puZsqQsR4Kb1ZqXXQGioirHG32x2ueWRGfF00JG9CiZsMYr+6fxPgiBno3qehCt2w4hqadWJGzViYKu0NQirXCmCvJSQu167LMOqVNtshPdsR7D5WbCw7xXgWKodoG9Xq09Cv0imNAikyI+ItDpa/Xr4Yi7Z+aCRh4lj3qdfTM++PoR32M54EuBtAW3QodOlhkjgDyqgvJAmAVOQvj4GJIroGvDTrsLdcT31TKtSPRLeBXeP+5cFqXt2PIpexENEd1U17RIvXd06xBfuw1bw/MUqJfWeGheRFawkf8nAV2uVmkceKJTQqpcEoWfrE2BgzDGkPIin0sNpgWdzb8q7+XYe13VWWfPTxDAoqPyxR+T2Yyf1FoAc2n8737grxBcxlGSYWFnz6E/mYPFUQsgGJu9uGf1pYKmwnqGgXGaLn9QN7TWQno+AnuHsoy0l1bZLJS0T3hMQ60L8TUIbGJMV/Ud6WpWCDKmibNs1bsXDDrn/K3jBgXMfmqEiAlVE9Dq/w4z/l4NcU71LUFnBkkTCL9k3Cz"

    // The product's installer upgrade code. The relaunch script only ever
    // uninstalls products related to this code.
    const val UPGRADE_CODE = "{2B3ECE6D-490A-451B-AAE5-E885CDC11E14}"

    /**
     * Holds the last offerable payload, or null. check() and restore() set it, so a check that
     * finds nothing newer clears an earlier offer.
     */
    private val _available = MutableStateFlow<UpdateManifest.Payload?>(null)
    val available = _available.asStateFlow()
    /**
     * When null, the state file goes into appContext.filesDir.
     */
    internal var stateDir: File? = null

    private val stateFile get() = File(stateDir ?: appContext.filesDir, "update-state.properties")
    /**
     * Both the MSI and the VBScript helper are written here, and clearOldDownloads() empties this
     * folder.
     */
    private val downloads get() = File(System.getProperty("java.io.tmpdir"), "klang-update")

    /**
     * Any failure while opening or loading, including a missing file, is swallowed and yields
     * empty Properties, so every key then reads as absent.
     */
    private fun state(): Properties = Properties().apply { runCatching { SealedFile.openStream(stateFile).use { load(it) } } }

    /**
     * Reads the whole file again, applies the change and writes every key back. Failures are
     * swallowed into the returned Result, so a failed save is silent.
     */
    private fun saveState(change: Properties.() -> Unit) = runCatching {
        state().apply(change).let { s -> SealedFile.write(stateFile) { s.store(it, "Klang update checks") } }
    }

    /** [manual]: the user asked, so the check runs even when switched off or not yet due. */
    suspend fun check(manual: Boolean): UpdateManifest.Payload? = withContext(Dispatchers.IO) {
        val st = state()
        val last = st.getProperty("lastCheck")?.toLongOrNull() ?: 0L
        // A check that is not forced and is either switched off or not yet due makes no request
        // and offers the cached envelope through restore().
        if (!manual && (!AppSettings.ui.value.checkForUpdates || !updateCheckDue(System.currentTimeMillis(), last))) return@withContext restore()

        val body = Http.client.newCall(
            Request.Builder().url(ENDPOINT).header("Cache-Control", "no-cache").build(),
        ).execute().use { resp ->
            if (resp.code == 404) {
                // Recording the time means the next check that is not forced still waits out the
                // interval. The available flow is left unchanged.
                saveState { setProperty("lastCheck", System.currentTimeMillis().toString()) }
                return@withContext null // nothing published yet — not an error
            }
            // lastCheck is not updated on this path, so a check that is not forced stays due.
            if (!resp.isSuccessful) throw IOException("The update server answered ${resp.code}")
            resp.body.string()
        }
        // The issuedAt of the last remembered envelope is the floor for this parse. With no stored
        // value the floor is 0.
        val floor = st.getProperty("lastIssuedAt")?.toLongOrNull() ?: 0L
        val manifest = UpdateManifest.parse(body, floor, publicKeyEd25519, publicKeyMlDsa)
            ?: throw IOException("The update information couldn't be verified")
        // remember() parses the body again to read issuedAt before it stores the body, lastCheck
        // and that issuedAt together.
        remember(body)
        offerable(manifest).also { _available.value = it }
    }

    // Cache a verified envelope so restore() can offer it again later.
    internal fun remember(envelope: String) {
        // Floor 0 accepts any issuedAt here. An envelope that fails verification is not stored,
        // and lastCheck stays unchanged.
        val m = UpdateManifest.parse(envelope, 0L, publicKeyEd25519, publicKeyMlDsa) ?: return
        saveState {
            setProperty("lastCheck", System.currentTimeMillis().toString())
            setProperty("lastIssuedAt", m.issuedAt.toString())
            setProperty("envelope", envelope)
        }
    }

    /**
     * The cached envelope is verified again with the current keys every time. If it is missing or
     * fails, the flow is set to null.
     */
    internal fun restore(): UpdateManifest.Payload? {
        val cached = state().getProperty("envelope") ?: return null
        return UpdateManifest.parse(cached, 0L, publicKeyEd25519, publicKeyMlDsa)
            ?.let { offerable(it) }.also { _available.value = it }
    }

    /**
     * Offered only when the payload has a Windows artifact and its version compares newer than
     * "1.6.28".
     */
    private fun offerable(m: UpdateManifest.Payload): UpdateManifest.Payload? =
        m.takeIf { it.windows != null && isNewer("1.6.28", it.version) }

    fun clearOldDownloads() {
        // Deletes only the files directly inside the folder. listFiles() returns null when the
        // folder is missing, so nothing happens then.
        downloads.listFiles()?.forEach { it.delete() }
    }

    // Runs the whole download → verify → hand-off to msiexec → exit cycle on IO.
    // `onProgress` reports download progress 0f..1f.
    suspend fun downloadAndInstall(offered: UpdateManifest.Payload, onProgress: (Float) -> Unit) {
        withContext(Dispatchers.IO) {
            // Re-check once so we always install the newest, not the one we displayed.
            val manifest = runCatching { check(true) }.getOrNull()
                ?.takeIf { isNewer(offered.version, it.version) } ?: offered
            val artifact = manifest.windows ?: throw IOException("This release has no Windows installer")
            val dir = downloads.also(File::mkdirs)
            // Only the last path segment of artifact.file is used, so "a/b/Klang-x.msi" is saved
            // as "Klang-x.msi".
            val target = File(dir, artifact.file.substringAfterLast('/'))

            Http.client.newCall(Request.Builder().url(UpdateManifest.fileUrl(artifact.file)).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("The update server answered ${resp.code}")
                val body = resp.body
                val length = body.contentLength()
                // contentLength() is -1 when the server sends no length, and then only copyExactly
                // bounds the size.
                if (length >= 0 && length != artifact.bytes) {
                    throw IOException("The download isn't the size the update promised");
                }
                try {
                    body.byteStream().use { input ->
                        target.outputStream().use { output ->
                            // Copies exactly the promised number of bytes, reporting progress.
                            copyExactly(input, output, artifact.bytes) { copied ->
                                ensureActive()
                                // With bytes = 1000 and copied = 250 this reports 0.25.
                                // ensureActive() throws if the coroutine was cancelled, which
                                // stops the copy between progress calls.
                                onProgress((copied.toFloat() / artifact.bytes).coerceIn(0f, 1f))
                            }
                        }
                    }
                } catch (e: IOException) {
                    // Only an IOException removes the partial file before the error is passed on.
                    target.delete()
                    throw e
                }
            }

            // A missing or empty checksum counts as a mismatch, so an artifact without blake2b is
            // never installed.
            if (!artifact.blake2b.orEmpty().let { it.isNotEmpty() && verify(target, it) }) {
                target.delete()
                throw IOException("The download is damaged (checksum mismatch)")
            }

            // Hand off to the installer and exit so the files can be replaced.
            val win = System.getenv("SystemRoot") ?: "C:\\Windows"
            // msiexec is named by full path under SystemRoot, falling back to C:\Windows, rather
            // than looked up on PATH.
            val system = File(win, "System32")
            val msiexec = File(system, "msiexec.exe").absolutePath
            val exe = StartWithWindows.installedExe
            if (exe == null) {
                // No installed exe to relaunch: plain hand-off.
                ProcessBuilder(msiexec, "/i", target.absolutePath, "/passive").start()
            } else {
                // A hidden VBScript helper runs the install and relaunches the app
                // only once msiexec reports success.
                val helper = File(dir, "install-and-reopen.vbs")
                // For example, exe "C:\Program Files\Klang\Klang.exe" with ProgramFiles
                // "C:\Program Files" installs into %LOCALAPPDATA%\Klang.
                val installDir = installFolder(
                    exe,
                    System.getenv("ProgramFiles"),
                    System.getenv("LOCALAPPDATA"),
                )
                // UTF-16LE with a byte order mark.
                helper.writeText(
                    "\ufeff" + relaunchScript(msiexec, target.absolutePath, installDir, exe),
                    Charsets.UTF_16LE,
                )
                // //B runs the script in batch mode without prompts, and //NoLogo hides the
                // banner. start() does not wait, so the helper outlives this process.
                ProcessBuilder(
                    File(system, "wscript.exe").absolutePath, "//B", "//NoLogo", helper.absolutePath,
                ).start()
            }
            // The process ends here on both paths. The helper's 1500 ms sleep gives it time to go
            // before msiexec replaces files.
            exitProcess(0)
        }
    }

    /**
     * The folder the update installs into: when the running install sits inside
     * machine-wide Program Files, the per-user %LOCALAPPDATA%\Klang; otherwise
     * the running exe's own folder.
     */
    internal fun installFolder(exe: String, programFiles: String?, localAppData: String?): String {
        // Trimming and re-adding one backslash makes "C:\Program Files" and "C:\Program Files\"
        // match alike. It also stops "C:\Program FilesX" from matching.
        val running = File(exe).parentFile.absolutePath
        val machineWide = programFiles != null &&
            running.startsWith(programFiles.trimEnd('\\') + '\\', ignoreCase = true)
        // With no LOCALAPPDATA, a machine-wide install updates in place.
        return if (machineWide && localAppData != null) File(localAppData, "Klang").absolutePath else running
    }

    /**
     * The helper's script body: installs the MSI quietly into [folder]; on success
     * uninstalls any machine-wide (assignment "1") install of this product and
     * starts Klang.exe from [folder], otherwise restarts [oldExe].
     */
    internal fun relaunchScript(msiexec: String, msi: String, folder: String, oldExe: String): String {
        // The new exe path is built from folder, so a relaunch after a move to LOCALAPPDATA starts
        // the new copy and not oldExe.
        val exe = File(folder, "Klang.exe").path
        return buildString {
            // Errors in the script do not stop it, so it always reaches the branch that starts one
            // of the two exes.
            appendLine("""On Error Resume Next""")
            appendLine("""Set sh = CreateObject("WScript.Shell")""")
            // Let the exiting app really exit first.
            appendLine("WScript.Sleep 1500")
            // Together these lines emit rc = sh.Run("""C:\Windows\System32\msiexec.exe"" /i
            // ""C:\t\k.msi"" /qn INSTALLDIR=""C:\k""", 0, True): hidden window, waiting for the
            // exit code.
            append("rc = sh.Run(\"")
            append(quote(msiexec)); append(" /i "); append(quote(msi))
            append(" /qn")
            append(" INSTALLDIR="); append(quote(folder))
            appendLine("\", 0, True)")
            // 3010: success with a reboot pending.
            appendLine("""If rc = 0 Or rc = 3010 Then""")
            appendLine("""  Set inst = CreateObject("WindowsInstaller.Installer")""")
            // Enumerates installed product codes that share UPGRADE_CODE. Each per-machine one is
            // removed with a visible passive uninstall, one at a time.
            appendLine("""  For Each code In inst.RelatedProducts("$UPGRADE_CODE")""")
            append("    If inst.ProductInfo(code, \"AssignmentType\") = \"1\" Then sh.Run \"")
            append(quote(msiexec)); appendLine(" /x \" & code & \" /passive\", 1, True")
            appendLine("""  Next""")
            // Window style 1 with False starts the app normally without waiting for it.
            append("  sh.Run \""); append(quote(exe)); appendLine("\", 1, False")
            appendLine("""Else""")
            append("  sh.Run \""); append(quote(oldExe))
            appendLine("\", 1, False")
            // No newline here, so splitting into lines leaves no empty last line before the single
            // CRLF added below.
            append("""End If""")
        }.lines().joinToString("\r\n") { it } + "\r\n"
    }

    internal fun isNewer(current: String, remote: String): Boolean {
        // Parts that are not numbers count as 0, so "1.6.x" compares as 1.6.0.
        val remoteParts = remote.split('.').map { it.toIntOrNull() ?: 0 }
        val currentParts = current.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(remoteParts.size, currentParts.size)) {
            val r = remoteParts.getOrElse(i) { 0 }
            val c = currentParts.getOrElse(i) { 0 }
            if (r != c) return r > c
        }
        return false
    }

    // Never execute (or spawn msiexec on) bytes that weren't byte-exact.
    internal fun verify(file: File, blake2b: String) =
        blake2b.isNotEmpty() && FileDigest.blake2bHex(file).equals(blake2b, ignoreCase = true)

    // Doubled quotes: the path sits inside a VBScript string literal.
    private fun quote(path: String) = "\"\"$path\"\""
}
