/*
 * Manages offline song downloads keyed by video id, holding them as a state flow of entries that
 * is saved through a store marked dirty on every change and written out by flush. init must run
 * first: it rebuilds the coroutine scope and permit gate, retries deleting leftover files, reloads
 * the entries, queues interrupted downloads again and prunes unreadable ones. enqueue and retry
 * put a QUEUED entry and call start. start waits for a permit, fetches through the replaceable
 * fetcher, writes a sealed part file, validates it, renames it into place and records DONE or
 * FAILED. remove and removeEverything cancel jobs and delete files, listing any undeletable path
 * in a leftovers file.
 */
package com.drameto.desktop.downloads

import com.drameto.data.Http
import com.drameto.data.SavedFile
import com.drameto.data.isYouTubeId
import com.drameto.data.download.DownloadEntry
import com.drameto.data.download.DownloadState
import com.drameto.data.library.SongRef
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.AudioQuality
import com.drameto.data.storage.SealedFile
import com.drameto.data.storage.SealedOutputStream
import com.drameto.data.storage.StorageKey
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import com.drameto.desktop.Addons
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.Ffmpeg
import com.drameto.desktop.JioSaavn
import com.drameto.desktop.Relay
import com.drameto.desktop.Streams
import com.drameto.desktop.redact
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.Request
import org.bytedeco.javacv.FFmpegFrameGrabber

/** Offline downloads. Fetches run off the UI thread, and a restart queues again what was in
 *  flight. Everything is keyed by the YouTube id. */
object DesktopDownloads {

    /** Fetches one song's audio; replaceable, so tests can swap in a fake. */
    @Volatile
    var fetcher: suspend (Song, AudioQuality) -> Fetched = ::fetchReal

    /** The real network fetch, still reachable after [fetcher] has been replaced. */
    val realFetcher: suspend (Song, AudioQuality) -> Fetched = ::fetchReal

    /**
     * With two permits, a third started download stays QUEUED inside withPermit until one of the
     * first two finishes.
     */
    private const val AT_ONCE = 2   // concurrent fetches

    /**
     * Only letters, digits, underscore and hyphen, 1 to 64 of them, so an id can hold no dot or
     * slash and can't form a path segment.
     */
    private val SAFE_ID = Regex("[A-Za-z0-9_-]{1,64}")

    /**
     * ignoreUnknownKeys lets a store holding extra fields still decode, and encodeDefaults = false
     * leaves default-valued fields out of the written JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }
    private val serializer = MapSerializer(String.serializer(), DownloadEntry.serializer())

    /**
     * Every change replaces the whole map, so collectors always see a complete snapshot; writes go
     * through the synchronized put, update and remove.
     */
    private val _entries = MutableStateFlow<Map<String, DownloadEntry>>(emptyMap())
    val entries = _entries.asStateFlow()

    /**
     * Replaced by init; the SupervisorJob keeps one failing download from cancelling the others.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var gate = Semaphore(AT_ONCE)
    /**
     * At most one job per id: start cancels an earlier job for the same id before storing the new
     * one.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Null until init, so flush does nothing before then.
     */
    private var saved: SavedFile? = null
    /** Lists the files that couldn't be deleted, so the next start can retry them. */
    private var leftovers: File? = null

    /**
     * Both the character pattern and isYouTubeId must accept the id.
     */
    internal fun safe(id: String) = SAFE_ID.matches(id) && isYouTubeId(id)

    /** Builds a file inside a directory, proving it stayed there; `..` in a name must never
     *  walk out of the download folder. */
    private fun inside(dir: File, name: String): File {
        val f = File(dir, name)
        // Compares canonical parents: for the name "../x.opus" the canonical parent is the
        // folder's parent, so it throws; a name with a subfolder fails the same way.
        if (f.canonicalFile.parentFile != dir.canonicalFile)
            throw IOException("Refused a file outside the download folder")
        return f
    }

    @Synchronized
    fun init(filesDir: File) {
        // A repeated init must not leave the previous scope's work running.
        scope.cancel()
        jobs.clear()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // A new gate starts with all AT_ONCE permits free for the new scope's jobs.
        gate = Semaphore(AT_ONCE)
        filesDir.mkdirs()
        val store = SavedFile(File(filesDir, "downloads.json"), "Downloads")
        saved = store
        // Files a previous run could not delete; retried here.
        val list = File(filesDir, "downloads-leftovers.txt")
        // A missing or unreadable list is treated as empty.
        val pending = runCatching { readSealedText(list).lines() }.getOrDefault(emptyList())
            .filter { it.isNotBlank() }
            .filterNot { File(it).delete() || !File(it).exists() }   // still held → try next start
        // The list file disappears once nothing is pending, otherwise it is rewritten with just
        // the survivors.
        if (pending.isEmpty()) list.delete()
        else writeSealedText(list, pending.joinToString(System.lineSeparator()))
        leftovers = list
        // Loads the stored entries, drops keys that fail safe, and turns DOWNLOADING back into
        // QUEUED with zero progress.
        _entries.value = store.read(emptyMap()) { json.decodeFromString(serializer, it) }
            // A key that isn't a YouTube id never reaches a request or a filename, so a
            // tampered store can't steer either.
            .filterKeys { safe(it) }
            // An interrupted download comes back queued and is started again below.
            .mapValues { (_, e) ->
                if (e.state == DownloadState.DOWNLOADING) e.copy(state = DownloadState.QUEUED, progress = 0f)
                else e
            }
        // Every later change of the entries marks the save as needing a write.
        val loaded = _entries.value
        scope.launch {
            // Skips the value just loaded, so loading alone doesn't mark the store dirty.
            _entries.dropWhile { it === loaded }.collect { store.dirty = true }
        }
        // The collector is launched first, so the state changes these starts make are marked dirty
        // too.
        _entries.value.values.filter { it.state == DownloadState.QUEUED }.forEach { start(it.song) }
        // Runs on the IO scope, so init returns without waiting for the checks.
        scope.launch { dropUnreadable() }
    }

    /** When this start's storage key is new, deletes the sealed files that no longer open;
     *  then removes every finished entry whose audio can't be read. */
    private fun dropUnreadable() {
        // Only when StorageKey reports the key lost this start are unopenable sealed files in the
        // download folder deleted.
        if (StorageKey.lostThisStart) SealedFile.unopenableIn(DesktopPrefs.downloadLocation.value)
            .forEach { it.delete() }

        // A DONE entry with no path counts as bad, as does one whose sealed file doesn't open.
        val bad = _entries.value.values
            .filter { it.state == DownloadState.DONE && (it.path?.let { p -> !SealedFile.opens(File(p)) } ?: true) }
            .map { it.song.videoId }
        if (bad.isNotEmpty())
            System.err.println("Downloads: ${bad.size} downloads couldn't be read and were removed")
        // Each remove deletes the files and emits a new map, which marks the store dirty.
        bad.forEach(::remove)
    }

    /** Writes out any change not saved yet. */
    fun flush() {
        saved?.flushIfDirty { json.encodeToString(serializer, _entries.value) }
    }

    fun entryNow(videoId: String): DownloadEntry? = _entries.value[videoId]

    /** A downloaded track's audio file, or null when it isn't downloaded ([entryNow]'s path
     *  may already be gone). */
    fun fileFor(videoId: String): File? {
        // Requires DONE and a non-empty regular file, so an entry whose audio was deleted outside
        // this code gives null.
        val e = _entries.value[videoId]?.takeIf { it.state == DownloadState.DONE } ?: return null
        return e.path?.let { File(it) }?.takeIf { it.isFile && it.length() > 0 }
    }

    fun artFor(videoId: String): File? {
        val e = _entries.value[videoId]?.takeIf { it.state == DownloadState.DONE } ?: return null
        // Unlike fileFor, only checks that the artwork is a regular file, not its length.
        return e.artPath?.let { File(it) }?.takeIf(File::isFile)
    }

    /** Queues a download. Refused ids produce nothing at all; a failed entry restarts cleanly. */
    @Synchronized
    fun enqueue(song: Song) {
        if (!safe(song.videoId)) return
        // Only a failed attempt may be started again; a queued, downloading or finished
        // song is left alone.
        val current = _entries.value[song.videoId]
        // A QUEUED, DOWNLOADING or DONE song returns here; a FAILED one is replaced by a fresh
        // QUEUED entry, dropping its old error and paths.
        if (current != null && current.state != DownloadState.FAILED) return
        val ref = SongRef.of(song)
        put(song.videoId) { DownloadEntry(ref, DownloadState.QUEUED) }
        start(ref)
    }

    @Synchronized
    fun retry(videoId: String) {
        // Keeps the existing entry's song and paths, resetting only state, progress and error.
        val e = _entries.value[videoId]?.takeIf { it.state == DownloadState.FAILED && safe(videoId) } ?: return
        put(videoId) { e.copy(state = DownloadState.QUEUED, progress = 0f, error = null) }
        start(e.song)
    }

    @Synchronized
    fun remove(videoId: String) {
        // Cancelling first matters: if the job is past cancellation points, its later update finds
        // no entry and does nothing, so the removed entry is not recreated.
        jobs.remove(videoId)?.cancel()
        val e = _entries.value[videoId] ?: return
        deleteFiles(videoId, e)
        _entries.value -= videoId
    }

    /** Points new downloads at a new folder and moves the finished files there. */
    fun moveTo(dir: File) {
        DesktopPrefs.setDownloadLocation(dir)
        // The preference changes at once, so new downloads use the new folder while old files are
        // still moving.
        scope.launch {
            _entries.value.values.filter { it.state == DownloadState.DONE }.forEach { e ->
                val path = e.path?.let { move(File(it), dir) }
                val artPath = e.artPath?.let { move(File(it), dir) }
                // An entry changes only when at least one of its files moved; a file that didn't
                // move keeps its old path.
                if (path != null || artPath != null)
                    update(e.song.videoId) { it.copy(path = path ?: it.path, artPath = artPath ?: it.artPath) }
            }
        }
    }

    /** Moves one file into [dir], returning its new path; null leaves it where it was. */
    private fun move(file: File, dir: File): String? {
        if (!file.isFile) return null
        // A file already in the target folder is left alone.
        if (file.parentFile?.canonicalFile == dir.canonicalFile) return null
        // A name refused by inside counts as not moved.
        val to = runCatching { inside(dir, file.name) }.getOrNull() ?: return null
        return runCatching {
            // REPLACE_EXISTING overwrites a same-named file in the target; any failure gives null
            // and the old path stays.
            java.nio.file.Files.move(
                file.toPath(), to.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING
            )
            to.absolutePath
        }.getOrNull()
    }

    /** Deletes every local download. */
    fun removeEverything() = _entries.value.keys.toList().forEach(::remove)

    /**
     * Counts only DONE entries' existing audio and artwork files; part files aren't included.
     */
    fun usedBytes(): Long = _entries.value.values
        .filter { it.state == DownloadState.DONE }
        .flatMap { listOfNotNull(it.path, it.artPath) }
        .map { File(it) }
        .filter { it.isFile }
        .sumOf { it.length() }

    /** Deletes an entry's recorded audio and artwork, and any unfinished part file of its id. */
    private fun deleteFiles(videoId: String, e: DownloadEntry) {
        listOfNotNull(e.path, e.artPath).map { File(it) }.filter(File::exists).forEach { file ->
            if (!file.delete()) {
                // Held (a player has it open) or a transient denial. It is removed when this
                // process exits, and retried next start if the process is killed first.
                file.deleteOnExit()
                // Before init there is no list and nothing is recorded; locking the list keeps
                // concurrent removals from losing each other's lines in this read-then-rewrite.
                leftovers?.let { list ->
                    synchronized(list) {
                        runCatching {
                            // Appends by reading the whole list and rewriting it with the new
                            // path; failures are swallowed.
                            val seen = if (list.isFile) readSealedText(list) else ""
                            writeSealedText(list, seen + file.absolutePath + System.lineSeparator())
                        }
                    }
                }
            }
        }
        // Unfinished part files for this id.
        DesktopPrefs.downloadLocation.value.listFiles { f ->
            f.name.startsWith("$videoId.") && f.name.endsWith(".part")
        }?.forEach { it.delete() }
    }

    @Synchronized
    private fun put(videoId: String, change: (DownloadEntry?) -> DownloadEntry) {
        // change receives null when the id has no entry yet; put always stores its result.
        _entries.value = _entries.value + (videoId to change(_entries.value[videoId]))
    }

    @Synchronized
    private fun update(videoId: String, change: (DownloadEntry) -> DownloadEntry) {
        // A missing id is ignored, so a download job never recreates an entry removed while it
        // ran.
        val current = _entries.value[videoId] ?: return
        _entries.value = _entries.value + (videoId to change(current))
    }

    private fun start(ref: SongRef) {
        val id = ref.videoId
        if (!safe(id)) return
        // A restart of the same id cancels the earlier job before launching the new one.
        jobs[id]?.cancel()
        jobs[id] = scope.launch {
            // The entry stays QUEUED while waiting here for a permit.
            gate.withPermit {
                update(id) { it.copy(state = DownloadState.DOWNLOADING, progress = 0f) }
                // The folder is read once the permit is held, so a moveTo made while waiting sends
                // this download to the new folder.
                val dir = DesktopPrefs.downloadLocation.value.also { it.mkdirs() }
                try {
                    val got = fetcher(ref.toSong(), AppSettings.library.value.downloadQuality)
                    // For id "abc" and ext "opus" this is "abc.opus.part", the pattern deleteFiles
                    // removes.
                    val part = inside(dir, "$id.${got.ext}.part")
                    // Holds the last fraction that was published, so progress updates are compared against it.
                    var shown = 0f
                    got.bytes.use { input ->
                        SealedOutputStream(part).buffered().use { output ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                // Stops here once the job is cancelled.
                                ensureActive()
                                val n = input.read(buf)
                                if (n < 0) break
                                output.write(buf, 0, n)
                                done += n
                                val total = got.length
                                // With no length, or a length of zero, p stays at 0 until the DONE update sets it to 1.
                                val p = if (total != null && total > 0) (done.toFloat() / total).coerceAtMost(1f) else 0f
                                // Only report progress in steps of at least 2%.
                                if (p - shown >= 0.02f) {
                                    shown = p
                                    update(id) { it.copy(progress = p) }
                                }
                            }
                        }
                    }
                    // Validation runs before the rename, so a rejected download never appears
                    // under the final name.
                    validate(part, got)
                    val file = inside(dir, "$id.${got.ext}")
                    Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    // Artwork failure is swallowed; the entry still becomes DONE with a null
                    // artPath.
                    val art = ref.thumbnailUrl?.let { url ->
                        runCatching { fetchArt(url, inside(dir, "$id.jpg")) }.getOrNull()
                    }
                    update(id) {
                        it.copy(
                            state = DownloadState.DONE, progress = 1f,
                            path = file.absolutePath, artPath = art?.absolutePath
                        )
                    }
                } catch (e: CancellationException) {
                    // Rethrown so a cancellation from remove, a restart or init is never recorded
                    // as FAILED.
                    throw e
                } catch (e: Exception) {
                    // Any other failure keeps the entry with its message; a leftover part file is
                    // removed later by deleteFiles.
                    update(id) { it.copy(state = DownloadState.FAILED, error = e.message) }
                }
            }
        }
    }

    /** Refuses empty audio, FLAC that isn't what was promised, and audio FFmpeg can't open. */
    private fun validate(file: File, got: Fetched) {
        // A sealed file whose plainLength is zero is rejected before any header is read.
        if (SealedFile.plainLength(file) == 0L) throw IOException("The server returned empty audio")
        if (got.codec == "FLAC") {
            // readFully throws when the file holds fewer than 42 bytes, and the download then
            // fails.
            val head = ByteArray(42)
            DataInputStream(SealedFile.openStream(file)).use { it.readFully(head) }
            // A header flacInfo can't parse gives null and fails the download.
            val (bits, rate) = Addons.flacInfo(head)
                ?: throw IOException("The download did not contain the promised FLAC audio")
            // Only promised values are compared: a null bits or rateHz skips that check.
            if ((got.bits != null && got.bits != bits) || (got.rateHz != null && got.rateHz != rate))
                throw IOException("The downloaded FLAC quality changed")
        }
        if (!Ffmpeg.available) throw IOException("FFmpeg isn't available")
        // Any exception while opening counts as false; the audio passes only when at least one
        // channel is reported.
        val ok = runCatching {
            FFmpegFrameGrabber(Relay.input(file.absolutePath)).use { g ->
                g.setOption("protocol_whitelist", "http,tcp")
                g.start()
                g.audioChannels > 0
            }
        }.getOrDefault(false)
        if (!ok) throw IOException("The server returned unreadable audio. Please retry the download.")
    }

    /** Saves the artwork at [url] sealed into [file]; null when nothing usable came back. */
    private fun fetchArt(url: String, file: File): File? {
        // use closes the response on every path, including the early null return.
        Http.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) return null
            SealedOutputStream(file).use { out -> r.body.byteStream().copyTo(out) }
        }
        // The sealed file's length on disk decides; zero length gives null.
        return file.takeIf { it.length() > 0L }
    }

    /** At the highest quality tries a matching FLAC first; otherwise Opus, falling back to AAC. */
    private suspend fun fetchReal(song: Song, quality: AudioQuality): Fetched {
        // At MAX, FLAC is tried only when the duration parses; a findFlac exception becomes null
        // and falls through to Opus.
        if (quality == AudioQuality.MAX) {
            val flac = song.durationText?.let(::seconds)?.let { length ->
                runCatching {
                    Addons.findFlac(JioSaavn.Wanted(song.title, song.artist, song.albumName, length))
                }.getOrNull()
            }
            if (flac != null) {
                val (body, size) = open(flac.url, flac.headers)
                return Fetched(body, "flac", "FLAC", null, flac.bits, flac.rate, size)
            }
        }
        // An Opus resolve failure falls back to AAC; if AAC also throws, the exception reaches
        // start and the entry becomes FAILED.
        val (kind, stream) = runCatching {
            Streams.Kind.OPUS to Streams.resolve(song.videoId, kind = Streams.Kind.OPUS, maxKbps = quality.maxKbps)
        }.getOrElse {
            Streams.Kind.AAC to Streams.resolve(song.videoId, kind = Streams.Kind.AAC, maxKbps = quality.maxKbps)
        }
        val (body, size) = open(stream.url, emptyMap())
        // A kbps of zero or less becomes null; the FLAC branch sets bits and rate instead of kbps.
        return Fetched(
            body, kind.extension, if (kind == Streams.Kind.OPUS) "Opus" else "AAC",
            stream.kbps.takeIf { it > 0 }, null, null, size
        )
    }

    /** "m:ss" or "h:mm:ss" as seconds; null when unparsable or zero. */
    private fun seconds(text: String): Double? =
        text.split(':').map { it.trim().toIntOrNull() ?: return null }
            .fold(0.0) { acc, n -> acc * 60 + n }
            .takeIf { it > 0.0 }

    /** Opens the audio at [url], returning its stream and its length when known. */
    private fun open(url: String, headers: Map<String, String>): Pair<InputStream, Long?> {
        // Extra headers come only from a FLAC match; YouTube streams pass an empty map.
        val request = Request.Builder().url(url).apply {
            headers.forEach { (k, v) -> header(k, v) }
        }.build()
        val response = Http.client.newCall(request).execute()
        // A refused response is closed before throwing, and the message passes through redact
        // together with the url.
        if (!response.isSuccessful) {
            response.close()
            throw IOException(redact("The server refused the download (HTTP ${response.code})", url))
        }
        val body = response.body
        // contentLength is -1 when unknown and becomes null; the body stays open until start
        // closes it through bytes.use.
        return body.byteStream() to body.contentLength().takeIf { it > 0L }
    }

    /**
     * The stream in bytes is read once, by start, which closes it after copying.
     */
    class Fetched(
        val bytes: InputStream,
        val ext: String,
        val codec: String,
        val kbps: Int?,
        val bits: Int?,
        val rateHz: Int?,
        val length: Long? = null,
    )
}
