/*
 * Stand-in for the user's other device (the phone app, which this machine can't run): a small
 * command that signs in to the Klang account with the user's email and password through the
 * project's own account and sync classes (KlangAccount, HttpKlangApi, SyncEngine and the
 * ServicesSync mirror) and changes what the phone would have put on the account. Each run pulls
 * the account's records first, so it changes only the slot it is asked about.
 *
 *   <email> <password> youtube <cookie> [<name> <email>]   the YouTube Music session ("youtube" slot)
 *   <email> <password> spotify <cookie>                    the Spotify cookie ("spotify" slot)
 *   <email> <password> clear youtube|spotify               signs that service out again
 *   <email> <password> book <item> <file> <seconds> <title> <author>
 *                                                          an audiobook listened to that far (the
 *                                                          "book" progress record), as the phone
 *                                                          keeps it while it plays one
 *
 * The account server is klang.api.url (as for the app); the phone's own sign-in stays in
 * klang.phone.home (default ~/.klang-phone). Standalone:
 *   mvn -B -q exec:java -Dmain.class=stubs.phone.OtherDeviceKt -Dexec.args="me@example.com pass spotify sp_dc=klang"
 * The desktop picks the change up on its next account sync (at start, or when its window gets focus).
 */
package stubs.phone

import com.drameto.data.accountsync.SavedSource
import com.drameto.data.accountsync.ServiceSlot
import com.drameto.data.accountsync.ServicesSync
import com.drameto.data.accountsync.prefixedMirror
import com.drameto.data.audiobooks.Audiobooks
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.AccountVault
import com.drameto.data.sync.HlcClock
import com.drameto.data.sync.HttpKlangApi
import com.drameto.data.sync.KlangAccount
import com.drameto.data.sync.Mirror
import com.drameto.data.sync.MirrorBaseline
import com.drameto.data.sync.SyncEngine
import com.drameto.data.sync.SyncState
import com.drameto.data.sync.VaultCipher
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The phone: its account (kept in [home]) and the services it has linked. */
class OtherDevice(private val api: HttpKlangApi, private val home: File) {
    private val account = KlangAccount(api, AccountVault(File(home, "vault.bin")), "Phone")

    /** Signs in once; later runs reuse the phone's session. */
    suspend fun signIn(email: String, password: String) {
        if (account.signedIn.value && account.email() == email.trim().lowercase()) return
        account.signIn(email, password.toCharArray())
    }

    /** Runs one command ([verb] and its [args]) and syncs it to the account. */
    suspend fun run(verb: String, args: List<String>) {
        when (verb) {
            "youtube" -> setSlot("youtube", youtube(args[0], args.getOrNull(1), args.getOrNull(2)))
            "spotify" -> setSlot("spotify", JsonPrimitive(args[0]))
            "clear" -> setSlot(args[0].also { require(it in SLOTS) { "clear youtube or spotify" } }, null)
            "book" -> setBook(Audiobooks.Progress(args[0], "book:${args[0]}/${args[1]}", args[2].toLong() * 1000,
                System.currentTimeMillis(), args[3], args[4]))
            else -> throw IllegalArgumentException("unknown command $verb")
        }
    }

    /** The YouTube Music session as the phone's account store exports it: one account, active. */
    private fun youtube(cookie: String, name: String?, email: String?): JsonElement {
        val id = UUID.randomUUID().toString()
        return buildJsonObject {
            put("active", id)
            put("accounts", buildJsonArray {
                add(buildJsonObject {
                    put("id", id); put("cookie", cookie)
                    put("name", name.orEmpty()); put("email", email.orEmpty())
                })
            })
        }
    }

    /** Sets the services side's [key] to [value] (null: removed). */
    private suspend fun setSlot(key: String, value: JsonElement?) {
        val values = HashMap<String, JsonElement>()
        val slots = (SLOTS + OTHER_SLOTS).map { k ->
            ServiceSlot(k, { values[k] }, { v -> if (v == null) values.remove(k) else values[k] = v }, MutableStateFlow(0))
        }
        push({ work -> ServicesSync.mirror(work, slots) }) { if (value == null) values.remove(key) else values[key] = value }
    }

    /** Puts [progress] on the account's progress records, carrying the other records along. */
    private suspend fun setBook(progress: Audiobooks.Progress) {
        val records = PROGRESS_SOURCES.associateWith { HashMap<String, JsonElement>() }
        val sources = records.map { (prefix, m) -> SavedSource(prefix, { m.toMap() }, { ups, dels -> m.putAll(ups); m.keys.removeAll(dels) }) }
        push({ work -> prefixedMirror("progress", MirrorBaseline(File(work, "progress.json")), sources) }) {
            records.getValue("book")[progress.bookId] = Json.encodeToJsonElement(Audiobooks.Progress.serializer(), progress)
        }
    }

    /**
     * Pulls every record of [mirrorIn]'s side into a fresh mirror (so the phone knows what the
     * other devices put there), then makes [change] and pushes that one change.
     */
    private suspend fun push(mirrorIn: (File) -> Mirror, change: () -> Unit) {
        val work = Files.createTempDirectory(home.toPath(), "sync").toFile()
        try {
            val mirror = mirrorIn(work)
            val engine = SyncEngine(
                api, account, SyncState(File(work, "state.json")), listOf(mirror),
                HlcClock(account.deviceId()!!, System::currentTimeMillis), CoroutineScope(Job()).also { it.cancel() },
            )
            mirror.attach(engine)
            engine.syncNow().error?.let { throw it }
            change()
            mirror.capture()
            engine.syncNow().error?.let { throw it }
        } finally {
            work.deleteRecursively()
        }
    }

    companion object {
        /** The slots this stand-in sets. */
        val SLOTS = listOf("youtube", "spotify")
        /** The other slots of the services side, carried along unchanged. */
        private val OTHER_SLOTS = listOf("lastfm", "listenbrainz", "subsonic", "discord")
        /** The sources of the progress side, each carried along. */
        private val PROGRESS_SOURCES = listOf("resume", "book")
    }
}

/** `<email> <password> <command> <args…>`; see the top of this file. */
fun main(args: Array<String>) {
    require(args.size >= 4) { "usage: <email> <password> youtube <cookie> [<name> <email>] | spotify <cookie> | clear youtube|spotify | book <item> <file> <seconds> <title> <author>" }
    val home = File(System.getProperty("klang.phone.home") ?: (System.getProperty("user.home") + "/.klang-phone")).apply { mkdirs() }
    StorageKey.init(home, VaultCipher.None)
    runBlocking {
        val phone = OtherDevice(HttpKlangApi(), home)
        phone.signIn(args[0], args[1])
        phone.run(args[2], args.drop(3))
    }
    println("Done: ${args[2]} ${args[3]} is on the account")
}
