/*
 * Keeps a list of addon sources and two switches in a sealed JSON file, and searches those sources
 * for a FLAC stream of a wanted song. Every change goes through save, which applies a function to
 * the current Saved value, republishes each state flow and rewrites the file. findFlac asks every
 * source in parallel. Each check fetches the manifest, searches, matches by title, artists and
 * duration, fetches the stream and then parses the STREAMINFO header from the file's first bytes.
 * Verified results are ranked by bits times rate, and a summary goes to status.
 */
package com.drameto.desktop

import com.drameto.data.Http
import com.drameto.data.addons.AddonProtocol
import com.drameto.data.addons.AddonTrack
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Addon sources that are searched for a verified FLAC stream of a song. The list and the
 * switches are kept in a sealed file.
 */
object Addons {
    /** A source the user added. */
    @Serializable
    data class Source(val id: String, val name: String, val url: String, val enabled: Boolean = true)

    /**
     * The stored shape of the file. Its defaults mean a missing key decodes as no sources,
     * jioSaavn off and lossless on.
     */
    @Serializable
    private data class Saved(
        val sources: List<Source> = emptyList(),
        val jioSaavn: Boolean = false,
        val lossless: Boolean = true
    )

    /**
     * ignoreUnknownKeys lets a file that carries extra fields still load instead of falling back
     * to defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    private var file: File = File(System.getProperty("user.home"), ".klang/sources.json")

    /**
     * Object properties initialise from top to bottom, so this must stay below json and file,
     * which load reads.
     */
    private val saved = MutableStateFlow(load())
    /** Switches to another file and reloads the settings from it. */
    internal fun useFile(at: File) { file = at; save { _ -> load() } }

    /**
     * These flows copy parts of saved; save is the only place that keeps them in step with it.
     */
    private val _sources = MutableStateFlow(saved.value.sources)
    val sources: StateFlow<List<Source>> = _sources.asStateFlow()

    private val _jioSaavn = MutableStateFlow(saved.value.jioSaavn)
    val jioSaavn: StateFlow<Boolean> = _jioSaavn.asStateFlow()
    fun setJioSaavn(on: Boolean) = save { it.copy(jioSaavn = on) }

    private val _lossless = MutableStateFlow(saved.value.lossless)
    val lossless: StateFlow<Boolean> = _lossless.asStateFlow()
    fun setLossless(on: Boolean) = save { it.copy(lossless = on) }

    /** Sources that won't be asked: those switched off, or all of them while lossless is off. */
    fun turnedOff(): List<Source> = saved.value.sources.filterNot { _lossless.value && it.enabled }

    /**
     * An unknown id changes nothing, but the file is still rewritten.
     */
    fun setEnabled(id: String, on: Boolean) = save { s ->
        s.copy(sources = s.sources.map { if (it.id == id) it.copy(enabled = on) else it })
    }

    fun remove(id: String) = save { s -> s.copy(sources = s.sources.filterNot { it.id == id }) }

    /** Move a source by [by] places in the list, clamped to its ends. */
    fun move(id: String, by: Int) = save { s ->
        val list = s.sources.toMutableList()
        // The index comes from the full list, before the removal.
        val at = list.indexOfFirst { it.id == id }
        // An unknown id returns the value unchanged, so save rewrites the same data.
        if (at < 0) return@save s
        val to = (at + by).coerceIn(list.indices)
        // With [A,B,C,D], moving C by -5 gives to = -3, clamped to 0, so the result is [C,A,B,D].
        // Moving D by 1 clamps to 3, and add(3) on the shortened list appends, so it stays last.
        list.add(to, list.removeAt(at))
        s.copy(sources = list)
    }

    /**
     * Add by URL: the addon's manifest is fetched and read first, so only a reachable
     * addon is kept.
     */
    suspend fun add(raw: String) {
        // toHttpUrl throws IllegalArgumentException if the normalized text is not an http or https
        // URL.
        val url = manifestUrl(raw)
        // The fetch and parse run before the limit checks, so a network or manifest error stops
        // the add before anything is stored.
        val manifest = withContext(Dispatchers.IO) { AddonProtocol.manifest(text(url)) }
        val list = saved.value.sources
        // Both checks use a snapshot taken before save. Duplicates are compared by the built
        // manifest URL, so different pasted forms of one addon collide.
        require(list.size < 20) { "Up to 20 sources can be added" }
        require(list.none { it.url == url }) { "This source is already added" }
        // A new source gets a random id, takes its name from the manifest and starts enabled.
        save { it.copy(sources = (it.sources + Source(UUID.randomUUID().toString(), manifest.name, url))) }
    }

    /** Reduce anything the person pastes to the one manifest URL of the protocol. */
    fun manifestUrl(raw: String): String =
        AddonProtocol.normalize(raw.trim()).toHttpUrl().newBuilder().addPathSegment("manifest.json").build().toString()

    /**
     * Fetch a text answer. A non-success answer becomes [HttpStatus], with the "error" field
     * of its JSON as the reason; an answer over 2 MiB is refused.
     */
    private fun text(url: String): String {
        // The client does not follow redirects, so a 3xx answer is not a success here and becomes
        // HttpStatus.
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        response.use {
            when {
                // The addon asks us to slow down.
                it.code == 429 -> throw Exception("is busy (rate limited)")
                !it.isSuccessful -> {
                    // A body that isn't JSON, or has no error field, gives an empty reason. The
                    // reason is cut to 140 characters.
                    val reason = runCatching { JSONObject(it.peekBody(2L * 1024 * 1024).string()).optString("error") }
                        .getOrNull().orEmpty().take(140)
                    throw HttpStatus(it.code, reason)
                }
            }
            // This checks the length the server declared before the body is read.
            require(it.body.contentLength() <= 2 * 1024 * 1024) { "answer too large" }
            // The body itself is read only up to one byte past the limit.
            val body = it.peekBody(2L * 1024 * 1024 + 1)
            require(body.contentLength() <= 2 * 1024 * 1024) { "answer too large" }
            return body.string()
        }
    }

    private fun load(): Saved {
        // A missing file, an unreadable sealed text or invalid JSON all give default settings.
        val loaded = runCatching { json.decodeFromString<Saved>(file.readSealedText()) }.getOrDefault(Saved())
        // Entries with an "admin:" id are dropped on load.
        return loaded.copy(sources = loaded.sources.filterNot { it.id.startsWith("admin:") })
    }

    /**
     * The new state is published before the write. A failed write is swallowed, so the in-memory
     * settings still change.
     */
    private fun save(change: (Saved) -> Saved) {
        val next = change(saved.value)
        saved.value = next
        _sources.value = next.sources
        _jioSaavn.value = next.jioSaavn
        _lossless.value = next.lossless
        runCatching { file.parentFile.mkdirs(); file.writeSealedText(json.encodeToString(Saved.serializer(), next)) }
    }

    /**
     * The client is derived from the shared Http client. The 15-second call timeout applies to
     * each single request, not to a whole check.
     */
    private val client = Http.client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    private val _status = MutableStateFlow("")
    /** Human-readable progress and outcome of the last FLAC search. */
    val status: StateFlow<String> = _status.asStateFlow()

    /**
     * For "Café (Official Audio)", NFKD splits é into e and an accent mark, which is stripped.
     * Lowercasing gives "cafe (official audio)", and word removal leaves "cafe ( )". Non-letters
     * become spaces, and trimming leaves "cafe".
     */
    private fun normal(s: String): String =
        java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFKD)
            .replace(Regex("\\p{M}+"), "").lowercase()
            .replace(Regex("\\b(official|audio|video|lyrics)\\b"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    /**
     * "A & B feat. C" splits into a, b and c. The & and feat forms need the spaces around them,
     * and normal trims the spaces left by commas.
     */
    private fun artists(s: String) =
        s.split(Regex(",| & | feat\\.? | featuring | ft\\.? ", RegexOption.IGNORE_CASE))
            .map(::normal).filter { it.isNotEmpty() }

    /**
     * Both durations must be positive and within 3 s of each other. For example, 200.0 s wanted
     * against 202500 ms gives 2.5 s, which passes. Titles must be equal after normal, and every
     * wanted artist must be present; extra artists on the track are allowed.
     */
    fun matches(wanted: JioSaavn.Wanted, track: AddonTrack): Boolean {
        val d = track.durationMs / 1000.0
        if (wanted.durationSec <= 0.0 || d <= 0.0 || abs(wanted.durationSec - d) > 3.0) return false
        val have = artists(track.artist)
        val want = artists(wanted.artist)
        return normal(wanted.title) == normal(track.title) &&
            want.isNotEmpty() && want.all { it in have }
    }

    /** A verified FLAC stream: its parameters were read from its own bytes. */
    data class Flac(
        val url: String,
        val provider: String,
        val bits: Int,
        val rate: Int,
        val durationSec: Double,
        val headers: Map<String, String> = emptyMap()
    )

    /** A non-success answer from an addon, with the reason it gave, if any. */
    class HttpStatus(val code: Int, reason: String) : Exception(buildString {
        /**
         * The message is "returned HTTP 404" or "returned HTTP 404: reason". Callers prefix it
         * with the source name.
         */
        append("returned HTTP $code")
        if (reason.isNotBlank()) append(": $reason")
    })

    /**
     * Marks an outcome where the source answered but has nothing usable. findFlac reports its
     * message like any other failure.
     */
    private class NoMatch(message: String) : Exception(message)

    /**
     * fLaC: the STREAMINFO block must be the first metadata block. From byte 18 on it holds,
     * MSB-first, the sample rate (20 bits), channels-1 (3 bits), bits-1 (5 bits) and the
     * total samples (36 bits). Returns bits, rate and length in seconds, or null.
     */
    fun flacInfo(b: ByteArray): Triple<Int, Int, Double>? {
        // Masking turns the signed byte into 0 to 255.
        fun u(i: Int): Int = b[i].toInt() and 0xFF
        // 42 bytes is the 4-byte magic plus a 4-byte block header plus the 34-byte STREAMINFO. The
        // low 7 bits of byte 4 are the block type, which must be 0. The top bit, which marks the
        // last block, is ignored.
        if (b.size < 42 || String(b, 0, 4, Charsets.US_ASCII) != "fLaC" || (b[4].toInt() and 0x7F) != 0) return null
        // Bytes 0x0A, 0xC4, 0x42 give 40960 + 3136 + 4 = 44100.
        val rate = (u(18) shl 12) or (u(19) shl 4) or (u(20) shr 4)
        // A low bit of 0 in byte 20 and 0xF0 in byte 21 give 15 + 1 = 16 bits.
        val bits = (((u(20) and 1) shl 4) or (u(21) shr 4)) + 1
        // The 36-bit count is built as a Long, because it can exceed the Int range.
        val samples = ((u(21) and 0xF).toLong() shl 32) or (u(22).toLong() shl 24) or
            (u(23).toLong() shl 16) or (u(24).toLong() shl 8) or u(25).toLong()
        // A zero rate would divide by zero. A zero sample count gives no length to compare.
        if (rate == 0 || samples == 0L) return null
        return Triple(bits, rate, samples.toDouble() / rate)
    }

    /**
     * Only 4096 bytes are read, so a server that ignores Range and sends the whole file still
     * works. A shorter body returns fewer bytes, which flacInfo rejects below 42.
     */
    private fun probeFlac(url: String): ByteArray =
        client.newCall(Request.Builder().url(url).header("Range", "bytes=0-4095").build())
            .execute().use { r ->
                if (!r.isSuccessful) throw Exception("its file server returned HTTP ${r.code}")
                r.body.byteStream().readNBytes(4096)
            }

    /**
     * Check one source against the wanted song: find a matching track, get its stream, then
     * read the file's own header. The stream is returned only if it is FLAC and its length
     * agrees with the wanted one.
     */
    private fun check(source: Source, wanted: JioSaavn.Wanted): Flac {
        // Only an HTTP error on the manifest is reworded as offline. Network and parse errors pass
        // through with their own messages.
        val manifest = try {
            AddonProtocol.manifest(text(source.url))
        } catch (offline: HttpStatus) {
            throw Exception("is offline right now (HTTP ${offline.code})")
        }
        // Addons that need a verified wired or USB output are only used by the Android app.
        if (manifest.outputRequired) throw NoMatch("plays in the Android app only: it needs a verified wired or USB output")
        val base = AddonProtocol.normalize(source.url)
        // These parameters are added to both the search and the stream requests.
        val params = manifest.parameters("HI_RES_LOSSLESS")

        val hits = AddonProtocol.search(
            text(AddonProtocol.endpoint(base, listOf("search"), params + ("q" to "${wanted.title} ${wanted.artist}")))
        )
        // The first hit that matches is taken, in the order the addon returned them.
        val hit = hits.firstOrNull { matches(wanted, it) } ?: throw NoMatch("no matching recording")

        val stream = try {
            AddonProtocol.stream(text(AddonProtocol.endpoint(base, listOf("stream", hit.id), params)))
        } catch (gone: HttpStatus) {
            // A 404 here means this song has no stream. Other HTTP errors propagate unchanged.
            if (gone.code == 404) throw NoMatch("no stream for this song") else throw gone
        }
        if (stream.codec != "flac") throw NoMatch("no FLAC for this song (${stream.codec})")
        // A segmented stream can't be checked with a Range probe here.
        if (stream.transport != null) throw NoMatch("only a segmented stream, which plays on Android")
        val (bits, rate, seconds) = flacInfo(probeFlac(stream.url)) ?: throw NoMatch("its file isn't FLAC")
        // This is a second length check, against the file's own header rather than the addon's
        // metadata.
        if (abs(seconds - wanted.durationSec) > 3.0) throw NoMatch("its file is a different length")
        return Flac(stream.url, manifest.name, bits, rate, seconds)
    }

    /**
     * Ask the enabled sources (or [among]) in parallel for a verified FLAC of the song. The
     * best match, or that none was found, and every source's failure go to [status]; the
     * best by bit depth times rate is returned.
     */
    suspend fun findFlac(wanted: JioSaavn.Wanted, among: List<Source>? = null): Flac? = withContext(Dispatchers.IO) {
        // Without an explicit list, nothing is asked while lossless is off.
        if (among == null && !_lossless.value) return@withContext null
        // An explicit list is used as given, including sources that are switched off.
        val enabled = among ?: saved.value.sources.filter { it.enabled }
        if (enabled.isEmpty()) return@withContext null
        // Set before any request, so the UI shows progress during the search.
        _status.value = "Checking ${enabled.joinToString { it.name }}\u2026"
        // Each source's exceptions are caught into a Result, so one failing source does not cancel
        // the others.
        val candidates = coroutineScope {
            enabled.map { source ->
                async {
                    // The whole step, not just its network reads, is bounded: runInterruptible
                    // turns a timeout's cancellation into a thread interrupt.
                    try {
                        // One check can make four requests, each limited to 15 s, so the 25 s
                        // limit bounds the whole check.
                        Result.success(withTimeout(25_000) {
                            runInterruptible(Dispatchers.IO) { check(source, wanted) }
                        })
                    } catch (e: CancellationException) {
                        // Only the timeout becomes a failure; any other cancellation goes on.
                        if (e !is TimeoutCancellationException) throw e
                        Result.failure(Exception("timed out"))
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                }
            }.awaitAll()
        }
        // For example, 24-bit at 96000 scores 2,304,000 and beats 16-bit at 44100 with 705,600.
        // The sort is stable, so ties keep the order of the sources.
        val all = candidates.mapNotNull { it.getOrNull() }
            .sortedByDescending { it.bits * it.rate }
        // awaitAll keeps input order, so zip pairs each result with its own source.
        val errors = enabled.zip(candidates)
            .mapNotNull { (s, r) -> r.exceptionOrNull()?.let { "${s.name}: ${it.message}" } }
        val best = all.firstOrNull()
        // khz shows 44100 as "44.1 kHz" and 96000 as "96 kHz".
        val found = best?.let { "${it.provider} \u00b7 verified FLAC ${it.bits}-bit / ${khz(it.rate)}" }
            ?: "No matching FLAC found"
        // The first line is the outcome, followed by one line per failed source.
        _status.value = (listOf(found) + errors).joinToString("\n")
        best
    }

    /** "44.1 kHz" / "96 kHz". */
    fun khz(rate: Int): String =
        if (rate % 1000 == 0) "${rate / 1000} kHz" else "%.1f kHz".format(rate / 1000.0)
}
