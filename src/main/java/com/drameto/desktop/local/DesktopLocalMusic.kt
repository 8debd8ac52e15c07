/*
 * Builds the desktop's local music library. Folders are walked for audio files by extension, and
 * each new or changed file is opened with ffmpeg to read its tags, codec details and embedded
 * cover art. Results are kept in a per-path map of size, mtime and track. useCache should run
 * first: it loads the sealed local.json and sets the cache directory, and without it art
 * extraction and persistence are skipped. scan replaces the map, persists it and publishes a
 * title-sorted list through tracks, which every id lookup reads. start ties rescans to changes in
 * the configured folders.
 */
package com.drameto.desktop.local

import com.drameto.data.model.Song
import com.drameto.data.storage.SealedFile
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.Ffmpeg
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avformat
import org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO
import org.bytedeco.javacv.FFmpegFrameGrabber

/**
 * Scans the user's music folders and reads their tags through ffmpeg.
 *
 * Parsed files are cached by size+mtime, so a rescan only re-reads files
 * that changed since the last one.
 */
object DesktopLocalMusic {

    /**
     * walk compares against these after lowercasing, so "SONG.FLAC" matches; other extensions are
     * never opened.
     */
    private val EXTENSIONS = setOf("mp3", "flac", "m4a", "aac", "ogg", "opus", "wav", "wma", "aiff")

    /** One file, flattened to what artwork, persistence and matching need. */
    @Serializable
    data class Track(
        /** local:<first 16 hex digits of the sha1 of the path> */
        val id: String,
        val path: String,
        val title: String,
        val artist: String,
        val album: String? = null,
        val durationMs: Long = 0,
        /** Display label of the codec: MP3, FLAC, AAC, Opus... */
        val codec: String = "",
        val kbps: Int? = null,
        /** Bit depth, only for lossless codecs where it means something */
        val bits: Int? = null,
        val rateHz: Int? = null,
        /** Extracted embedded artwork, on disk so the UI can point an image at it */
        val art: String? = null,
    ) {
        // The art path becomes a file URI for the UI, and the length comes from lengthText, which
        // gives null for a zero duration.
        fun toSong(): Song = Song(
            videoId = id,
            title = title,
            artist = artist,
            thumbnailUrl = art?.let { File(it).toURI().toString() },
            durationText = lengthText(durationMs),
            albumName = album,
        )
    }

    /**
     * size and modified act as the change stamp. A null track records a file that was read but
     * gave no track, so it is not retried until the file changes.
     */
    @Serializable
    private data class Seen(
        val size: Long,
        val modified: Long,
        val track: Track? = null,
    )

    /**
     * Keys in local.json that these classes do not declare are skipped instead of failing the
     * whole load.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = MapSerializer(String.serializer(), Seen.serializer())

    private var cacheDir: File? = null
    /**
     * Keyed by absolute path. Each scan replaces it whole, so files no longer found drop out.
     */
    private var seen = HashMap<String, Seen>()

    private val _tracks = MutableStateFlow<List<Track>>(emptyList())
    val tracks: StateFlow<List<Track>> = _tracks.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    /** Loads the last scan so the library is populated before any folder is walked. */
    @Synchronized
    fun useCache(dir: File) {
        dir.mkdirs()
        cacheDir = dir
        // Any failure, including a missing local.json, starts from an empty map, so the next scan
        // reads every file.
        seen = runCatching {
            HashMap(json.decodeFromString(serializer, readSealedText(File(dir, "local.json"))))
        }.getOrElse { HashMap() }
        // a file that moved or vanished is not part of the library
        _tracks.value = seen.values.mapNotNull { it.track }
            .filter { File(it.path).isFile }
            .sortedBy { it.title.lowercase() }
    }

    /**
     * The SHA-1 digest gives 40 hex characters, and the first 16 follow "local:". The same
     * absolute path always gives the same id across rescans, while a moved file gets a new one.
     */
    fun idOf(file: File): String {
        val hash = MessageDigest.getInstance("SHA-1")
            .digest(file.absolutePath.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "local:${hash.take(16)}"
    }

    fun fileFor(id: String): File? = _tracks.value.firstOrNull { it.id == id }
        ?.let { File(it.path) }?.takeIf { it.isFile }

    fun trackFor(id: String): Track? = _tracks.value.firstOrNull { it.id == id }

    /** Called for every file read during a scan. */
    @Volatile
    internal var opened: ((File) -> Unit)? = null

    /**
     * Shares the object lock with useCache, so overlapping rescans run one after another rather
     * than interleaving.
     */
    @Synchronized
    fun scan(folders: List<File>): List<Track> {
        _scanning.value = true
        try {
            // Nested or repeated folders would otherwise list the same file twice.
            val files = folders.flatMap { walk(it) }.distinctBy { it.absolutePath }
            val next = HashMap<String, Seen>()
            for (file in files) {
                val key = file.absolutePath
                val prior = seen[key]
                next[key] =
                    if (prior != null && prior.size == file.length() && prior.modified == file.lastModified()) {
                        prior
                    } else {
                        Seen(file.length(), file.lastModified(), read(file))
                    }
            }
            seen = next
            // A failed write is swallowed: the library still updates, but the next useCache loads
            // the older cache.
            cacheDir?.let { dir ->
                runCatching { writeSealedText(File(dir, "local.json"), json.encodeToString(serializer, next)) }
            }
            val library = next.values.mapNotNull { it.track }.sortedBy { it.title.lowercase() }
            _tracks.value = library
            return library
        } finally {
            _scanning.value = false
        }
    }

    /**
     * The root itself is always entered, while hidden or dot-named subdirectories are pruned along
     * with everything under them.
     */
    private fun walk(root: File): List<File> = if (!root.isDirectory) emptyList() else
        root.walkTopDown()
            .onEnter { dir -> dir == root || (!dir.name.startsWith(".") && !dir.isHidden) }
            .filter { it.isFile && !it.name.startsWith(".") && it.extension.lowercase() in EXTENSIONS }
            .toList()

    /**
     * Any failure while reading a file yields null, so an unreadable file is
     * simply left out of the library instead of ending the scan.
     */
    private fun read(file: File): Track? {
        // Runs before the ffmpeg check, so the hook sees every file read. Without ffmpeg the file
        // is stored with a null track and stays out until it changes.
        opened?.invoke(file)
        if (!Ffmpeg.available) return null
        return runCatching {
            FFmpegFrameGrabber(file).use { grabber ->
                grabber.start()
                // A file with no audio channels counts as unreadable and gets a null track.
                if (grabber.audioChannels <= 0) return@use null

                val codecName = avcodec.avcodec_get_name(grabber.audioCodec)?.string.orEmpty()
                val codec = codecLabel(codecName)
                // Lossless codecs report bit depth and no kbps; all others report kbps and no bit
                // depth.
                val lossless = codec in setOf("FLAC", "WAV", "ALAC", "AIFF")
                val id = idOf(file)

                // lengthInTime is in microseconds, so 245,000,000 becomes 245,000 ms, and
                // audioBitrate 320,000 becomes 320 kbps. A zero bitrate or sample rate becomes
                // null.
                Track(
                    id = id,
                    path = file.absolutePath,
                    title = grabber.tag("title") ?: file.nameWithoutExtension,
                    artist = grabber.tag("artist") ?: grabber.tag("album_artist") ?: "Unknown artist",
                    album = grabber.tag("album"),
                    durationMs = (grabber.lengthInTime / 1000).coerceAtLeast(0),
                    codec = codec,
                    kbps = if (lossless) null else (grabber.audioBitrate / 1000).takeIf { it > 0 },
                    // bit depth means something for FLAC and WAV, not for MP3
                    bits = if (lossless) grabber.audioBits() else null,
                    rateHz = grabber.sampleRate.takeIf { it > 0 },
                    art = grabber.coverOf(id),
                )
            }
        }.getOrNull()
    }

    /** Maps ffmpeg decoder names to display labels. */
    private fun codecLabel(ffmpegName: String): String = when {
        ffmpegName == "flac" -> "FLAC"
        ffmpegName == "mp3" || ffmpegName == "mp3float" -> "MP3"
        ffmpegName == "aac" -> "AAC"
        ffmpegName == "opus" -> "Opus"
        ffmpegName == "vorbis" -> "Vorbis"
        ffmpegName == "alac" -> "ALAC"
        // Prefix matches cover the variants: "pcm_s16le" becomes WAV and "wmav2" becomes WMA.
        // Unlisted decoders are just uppercased, so "ac3" becomes "AC3".
        ffmpegName.startsWith("pcm_") -> "WAV"
        ffmpegName.startsWith("wma") -> "WMA"
        else -> ffmpegName.uppercase()
    }

    /**
     * Looks only at the first audio stream. Any native failure yields null bits rather than losing
     * the track.
     */
    private fun FFmpegFrameGrabber.audioBits(): Int? = runCatching {
        val ctx = formatContext
        val parameters = (0 until ctx.nb_streams())
            .map { ctx.streams(it).codecpar() }
            .firstOrNull { it.codec_type() == AVMEDIA_TYPE_AUDIO }
            ?: return@runCatching null
        // prefer the raw sample depth, fall back to the coded one
        parameters.bits_per_raw_sample().takeIf { it > 0 }
            ?: parameters.bits_per_coded_sample().takeIf { it > 0 }
    }.getOrNull()

    /**
     * The attached picture is already compressed, so it is written out
     * as-is rather than decoded back into pixels and re-encoded.
     */
    private fun FFmpegFrameGrabber.coverOf(id: String): String? {
        // Art is only written when useCache has set a directory.
        val dir = cacheDir ?: return null
        return runCatching {
            val ctx = formatContext
            for (i in 0 until ctx.nb_streams()) {
                val stream = ctx.streams(i)
                // Only attached-picture streams are considered, and the first non-empty one is
                // written and returned.
                if ((stream.disposition() and avformat.AV_DISPOSITION_ATTACHED_PIC) == 0) continue
                val packet = stream.attached_pic()
                val length = packet.size()
                if (length <= 0) continue
                val bytes = ByteArray(length)
                packet.data().get(bytes)

                val out = File(dir, "local-art").apply { mkdirs() }
                    .resolve("${id.removePrefix("local:")}.jpg")
                SealedFile.writeBytes(out, bytes)
                return out.absolutePath
            }
            null
        }.getOrNull()
    }

    /**
     * Container metadata is checked before audio-stream metadata. Blank values become null so
     * callers fall back to the file name or default artist.
     */
    private fun FFmpegFrameGrabber.tag(key: String): String? =
        (getMetadata(key) ?: getAudioMetadata(key))?.trim()?.takeIf { it.isNotEmpty() }

    private var job: Job? = null

    /**
     * Cancels the previous job before launching the next scan over the current folder list.
     */
    fun rescan() {
        job?.cancel()
        job = scope.launch { scan(DesktopPrefs.localFolders.value) }
    }

    fun start(cache: File) {
        useCache(cache)
        // Each value emitted by localFolders triggers a rescan, and this collector runs for the
        // life of the scope.
        scope.launch { DesktopPrefs.localFolders.collect { rescan() } }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * For example, 3,725,000 ms gives 3725 s and "1:02:05", and 245,000 ms gives "4:05". Zero or
     * negative lengths give null.
     */
    internal fun lengthText(ms: Long): String? {
        if (ms <= 0) return null
        val total = ms / 1000
        return if (total >= 3600) "%d:%02d:%02d".format(total / 3600, total / 60 % 60, total % 60)
        else "%d:%02d".format(total / 60, total % 60)
    }
}
