/*
 * Finds a playable copy of a song on the user's Subsonic server and returns its stream URL and
 * audio quality. find first checks the settings and any quiet times. It then sends search queries
 * under one overall time limit and takes the first candidate that SubsonicMatch picks. For a FLAC
 * file it reads the file's header to get the quality. The until map is shared by all callers and
 * records the server-wide and per-song times before which nothing is asked again; failed feeds it
 * from outside. The function-typed fields default to the real settings, clock and network, and
 * reset puts those defaults back.
 */
package com.drameto.desktop

import com.drameto.data.Http
import com.drameto.data.lossless.LosslessSource
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.data.subsonic.Subsonic
import com.drameto.data.subsonic.SubsonicMatch
import java.io.IOException
import java.util.Optional
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/**
 * Finds songs on your music server. A server that could not be reached or answered too late is left
 * alone for five minutes, a song it has no copy of for a minute, and a copy whose file failed for
 * twenty seconds.
 */
object ServerCopy {

    /** The name this source reports under. */
    const val PROVIDER = "Your music server"

    /** A matched server copy: its stream URL, codec name and quality. */
    data class Found(val url: String, val codec: String, val lossless: Boolean,
                     val bits: Int?, val rate: Int?, val kbps: Int?)

    /** How long a server that could not be reached or gave no answer is left alone (ms). */
    private const val DOWN_MS = 5 * 60_000L

    /** How long a song the server has no copy of is left alone (ms). */
    private const val MISS_MS = 60_000L

    /** How long a copy whose file failed is left alone (ms). */
    private const val HOLD_MS = 20_000L

    /**
     * Key for the server-wide quiet time; it shares the until map with the per-song "hold:" and
     * "miss:" keys.
     */
    private const val DOWN = "server"

    // Seams that tests replace; [reset] restores them.
    internal var searchLimitMs = 4_000L
    /**
     * Monotonic milliseconds from nanoTime, so changes to the wall clock do not shorten or stretch
     * a quiet time.
     */
    internal var now: () -> Long = { System.nanoTime() / 1_000_000 }
    internal var online: () -> Boolean = { AppSettings.isOnline() }
    internal var metered: () -> Boolean = { AppSettings.onMeteredNetwork() }
    internal var connected: () -> Boolean = { Subsonic.server.value != null }
    internal var switchedOn: () -> Boolean = { Subsonic.useAsSource.value }
    internal var unmeteredOnly: () -> Boolean = { AppSettings.playback.value.losslessUnmeteredOnly }
    internal var search: suspend (String) -> JsonObject = { Subsonic.searchSongs(it) }
    internal var probe: suspend (String) -> ByteArray = { flacStart(it) }
    internal var address: (String) -> String? = { Subsonic.streamUrl(it) }

    /** Signed in, switched on, online, and allowed on this network. */
    fun allowed(): Boolean =
        connected() && switchedOn() && online() && !(unmeteredOnly() && metered())

    /** Signed in and online, but not switched on as a source. */
    fun addedButOff(): Boolean = connected() && !switchedOn() && online()

    /** Key ("server", "hold:<id>", "miss:<id>") -> time until which it is not asked again. */
    private val until = ConcurrentHashMap<String, Long>()

    /** Test hook: clears the quiet times and restores the default seams. */
    internal fun reset() {
        until.clear()
        searchLimitMs = 4_000
        now = { System.nanoTime() / 1_000_000 }
        online = { AppSettings.isOnline() }
        metered = { AppSettings.onMeteredNetwork() }
        connected = { Subsonic.server.value != null }
        switchedOn = { Subsonic.useAsSource.value }
        unmeteredOnly = { AppSettings.playback.value.losslessUnmeteredOnly }
        search = { Subsonic.searchSongs(it) }
        probe = { flacStart(it) }
        address = { Subsonic.streamUrl(it) }
    }

    /**
     * A key with no entry reads as 0 and is not blocked. Expired entries are never removed; they
     * simply stop blocking.
     */
    private fun blocked(key: String): Boolean = (until[key] ?: 0L) > now()

    /**
     * Meant for a caller whose stream of this server copy failed. With now()=1000 the song is
     * skipped until 21000.
     */
    fun failed(videoId: String) { until["hold:$videoId"] = now() + HOLD_MS }

    /**
     * Finds the server copy of [song] matching [durationMs] within the search limit, reporting the
     * outcome to [report]. [evenIfOff] also allows a signed-in server whose source toggle is off.
     */
    suspend fun find(song: Song, durationMs: Long, report: (String) -> Unit = {}, evenIfOff: Boolean = false): Found? {
        // With evenIfOff, a server that is signed in and online but switched off still qualifies.
        // The metered-network rule is skipped in that case.
        if (!(allowed() || (evenIfOff && addedButOff()))) return null
        if (durationMs <= 0) return null
        // The server-wide check comes before the per-song checks, so while the server is down
        // every song gets the unreachable message.
        if (blocked(DOWN)) { report("$PROVIDER: unreachable a moment ago; asked again in a few minutes"); return null }
        if (blocked("hold:${song.videoId}")) { report("$PROVIDER: its file failed moments ago; asked again shortly"); return null }
        if (blocked("miss:${song.videoId}")) { report("$PROVIDER: no matching recording"); return null }

        // Holds the largest result count from any query, and is used only to word the no-match
        // report.
        var sawAny = 0
        val candidate = try {
            // An empty Optional means no match; null means no answer in time.
            val answer = withTimeoutOrNull<Optional<SubsonicMatch.Candidate>>(searchLimitMs) {
                // Queries are tried in order, and the first one whose results yield a pick ends
                // the loop, so later queries are never sent.
                for (query in SubsonicMatch.queries(song)) {
                    val results = SubsonicMatch.parse(search(query))
                    sawAny = maxOf(sawAny, results.size)
                    SubsonicMatch.pick(song, durationMs, results)?.let { return@withTimeoutOrNull Optional.of(it) }
                }
                Optional.empty()
            } ?: throw IOException("no answer in time")
            answer.orElse(null)
        } catch (c: CancellationException) {
            // Cancellation is rethrown so that a cancelled caller does not mark the server as
            // down.
            throw c
        } catch (e: Exception) {
            // Once the map has more than 512 keys it is emptied completely, which also drops every
            // active quiet time.
            if (until.size > 512) until.clear()
            until[DOWN] = now() + DOWN_MS
            report("$PROVIDER: unreachable or refused; not asked for 5 min")
            return null
        }
        if (candidate == null) {
            if (until.size > 512) until.clear()
            until["miss:${song.videoId}"] = now() + MISS_MS
            report("$PROVIDER: no matching recording (${
                if (sawAny == 0) "the server found no songs for it"
                else "the server found $sawAny songs, none the same"})")
            return null
        }
        // A null address returns null without any report or quiet time.
        val url = address(candidate.id) ?: return null

        // For FLAC the file's own header gives bits and rate and must match the duration;
        // otherwise the server's figures are taken.
        val suffix = candidate.suffix?.lowercase()
        val bits: Int?
        val rate: Int?
        if (suffix == "flac") {
            // A failed download and an unreadable header both become null and are reported as a
            // mismatch. No hold is recorded.
            val info = try { LosslessSource.flacInfo(probe(url)) } catch (c: CancellationException) { throw c } catch (_: Exception) { null }
            if (info == null || !LosslessSource.durationMatches(durationMs, info.durationMs)) {
                report("$PROVIDER: FLAC header or duration did not match"); return null
            }
            bits = info.bits; rate = info.sampleRate
        } else {
            bits = candidate.bitDepth; rate = candidate.samplingRate
        }
        // For example, a lossy mp3 with no bitrate is reported as "MP3 ? kbps", and any lossless
        // candidate as "lossless".
        report("$PROVIDER: ${if (candidate.lossless) "lossless" else "${suffix?.uppercase() ?: "audio"} ${candidate.bitRateKbps ?: "?"} kbps"}")
        // Lossless m4a is labelled ALAC. Any other suffix is upper-cased, for example "flac"
        // becomes "FLAC", and a missing suffix becomes "AUDIO".
        val codec = if (suffix == "m4a" && candidate.lossless) "ALAC" else (suffix?.uppercase() ?: "AUDIO")
        return Found(url, codec, candidate.lossless, bits, rate, candidate.bitRateKbps)
    }

    /** First 42 bytes of the FLAC stream (the marker and the STREAMINFO block). */
    private suspend fun flacStart(url: String): ByteArray = withContext(Dispatchers.IO) {
        // Requests bytes 0–41, which is 42 bytes. A server that ignores Range still works, because
        // only the first 42 bytes are read and use closes the response.
        Http.client.newCall(
            Request.Builder().url(url).header("Range", "bytes=0-41").build()
        ).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            // readNBytes can return fewer than 42 bytes if the body is shorter, and flacInfo is
            // then left to reject the result.
            r.body!!.byteStream().readNBytes(42)
        }
    }
}
