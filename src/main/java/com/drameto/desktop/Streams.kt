/*
 * Resolves playable audio and video urls for YouTube video ids through NewPipeExtractor, whose
 * HTTP goes through a custom downloader on its own OkHttp client. resolve first reads a
 * timestamped cache keyed by video, kind and bitrate cap. On a miss it fetches the watch page
 * under a mutex, fills the cache for every kind through pick, and returns the asked kind.
 * resolveVideo tries the vision player's formats first, checks the chosen url with a Range probe,
 * publishes the offered rungs into videoQualities and otherwise falls back to plainVideo. known
 * and forget read and clear the same shared cache.
 */
package com.drameto.desktop

import com.drameto.data.Http
import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.PlayerClient
import com.drameto.data.podcasts.VideoQuality
import com.drameto.data.settings.AppSettings
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * Audio and video stream urls for the desktop player, resolved through
 * NewPipeExtractor. Audio picks are cached per video, kind and bitrate cap
 * for KEEP_MS; forget drops a video's entries so the next resolve fetches
 * fresh urls.
 */
object Streams {

    /**
     * One hour in milliseconds; resolve ignores an entry older than this and fetches again.
     */
    private const val KEEP_MS = 3_600_000L

    /**
     * Keyed by key(); the value pairs the wall-clock time of the fetch with the stream. It is a
     * concurrent map because resolve's fast path reads it outside the mutex.
     */
    private val found = ConcurrentHashMap<String, Pair<Long, Stream>>()

    enum class Kind(val extension: String) { AAC("m4a"), OPUS("webm") }

    /**
     * Reading this value runs NewPipe.init with OkHttpDownloader once; resolve and plainVideo
     * touch it before their first extractor call.
     */
    private val init by lazy {
        NewPipe.init(OkHttpDownloader)
    }
    /**
     * Shared by resolve and plainVideo, so only one watch page is fetched and parsed at a time.
     */
    private val gate = Mutex()

    data class Stream(val url: String, val kbps: Int, val mimeType: String)

    /**
     * The picture rungs offered per video id, as published by resolveVideo;
     * empty when no vision picture was used for that video.
     */
    val videoQualities = MutableStateFlow<Map<String, List<Int>>>(emptyMap())

    /**
     * For video abc, AAC and cap 160 the key is "abc/AAC/160". Because the cap is part of the key,
     * a changed quality setting misses instead of reusing a stream picked under another cap.
     */
    private fun key(videoId: String, kind: Kind, cap: Int = cap()) = "$videoId/$kind/$cap"

    /**
     * Read on every call, so the default cap follows the current playback setting.
     */
    private fun cap() = AppSettings.playback.value.wifiQuality.maxKbps

    @Suppress("TooGenericExceptionCaught")
    suspend fun resolve(
        videoId: String,
        fresh: Boolean = false,
        kind: Kind = Kind.AAC,
        maxKbps: Int = cap()
    ): Stream {
        // fresh only skips this read; the fetch below still overwrites the entries.
        if (!fresh) {
            found[key(videoId, kind, maxKbps)]?.let { (at, stream) ->
                if (System.currentTimeMillis() - at < KEEP_MS) return stream
            }
        }
        return gate.withLock {
            withContext(Dispatchers.IO) {
                init
                val extractor = ServiceList.YouTube.getStreamExtractor(
                    "https://www.youtube.com/watch?v=$videoId"
                )
                // Blocking network call, which is why this block runs on Dispatchers.IO.
                extractor.fetchPage()
                val now = System.currentTimeMillis()
                // One page fetch fills the cache for every kind at this cap.
                for (candidate in Kind.entries) {
                    // When pick finds nothing for a kind, no entry is written, and any earlier
                    // entry for that key stays in place.
                    pick(extractor.audioStreams, candidate, maxKbps)?.let { stream ->
                        found[key(videoId, candidate, maxKbps)] = now to
                            Stream(
                                stream.content,
                                stream.averageBitrate,
                                stream.format?.mimeType ?: "audio/mp4"
                            )
                    }
                }
                // Read back from the map: an earlier entry can answer if this fetch found nothing,
                // and with neither, error throws IllegalStateException.
                found[key(videoId, kind, maxKbps)]?.second
                    ?: error("No ${kind.name} audio for $videoId")
            }
        }
    }

    /**
     * The highest-bitrate PROGRESSIVE_HTTP stream of the asked container
     * within maxKbps; when none fits the cap, the smallest one.
     */
    internal fun pick(
        streams: List<AudioStream>,
        kind: Kind = Kind.AAC,
        maxKbps: Int = Int.MAX_VALUE
    ): AudioStream? {
        // Only these two containers are matched, and the mime type must be equal, not just share a
        // prefix.
        val mime = if (kind == Kind.AAC) "audio/mp4" else "audio/webm"
        // With AAC streams at 48, 128 and 256 and a cap of 160, the first chain yields 128. With a
        // cap of 32 it is empty, and the fallback returns 48. Null means no usable stream of that
        // container.
        return streams
            .filter { !it.content.isNullOrBlank() }
            .filter { it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
            .filter { it.format?.mimeType == mime }
            .filter { it.averageBitrate <= maxKbps }
            .maxByOrNull { it.averageBitrate }
            ?: streams
                .filter { !it.content.isNullOrBlank() }
                .filter { it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
                .filter { it.format?.mimeType == mime }
                .minByOrNull { it.averageBitrate } // nothing inside the cap: take the smallest anyway
    }

    /**
     * The picture rungs the vision player answers with, read out of its
     * streamingData: adaptive MP4/AVC1 formats that carry a url, a width and
     * a height, one url per rung.
     */
    internal fun visionPictures(response: JsonObject): Map<Int, String> =
        response["streamingData"]?.jsonObject?.get("adaptiveFormats")?.jsonArray
            ?.map { it.jsonObject }
            ?.filter { f ->
                val mime = f["mimeType"]?.jsonPrimitive?.content.orEmpty()
                // Keeps only H.264 in MP4: a mime such as video/mp4 with an avc1 codec passes,
                // while webm or other MP4 codecs are dropped.
                mime.startsWith("video/mp4") && "avc1" in mime
            }
            ?.mapNotNull { f ->
                val url = f["url"]?.jsonPrimitive?.content ?: return@mapNotNull null
                // A format missing any of url, width or height is skipped, since the rung needs
                // both dimensions.
                val width = f["width"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                val height = f["height"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                // Several formats can map to one rung; distinctBy keeps the first listed, so each
                // rung gets one url.
                VideoQuality.rung(width, height) to url
            }
            ?.distinctBy { it.first }
            ?.toMap() ?: emptyMap()

    /**
     * The picture for the asked rung: the VISIONOS player's url, trusted only
     * if a Range probe of its middle succeeds. Otherwise the extractor's
     * progressive MP4 is used. The rungs offered for videoId are published in
     * videoQualities.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun resolveVideo(videoId: String, wanted: Int = 0): String? =
        withContext(Dispatchers.IO) {
            // Any failure here, in visitor data, the player call or parsing, gives an empty map
            // and leads to the plainVideo fallback.
            val pictures = runCatching {
                Innertube.ensureVisitorData()
                visionPictures(Innertube.player(videoId, PlayerClient.VISIONOS))
            }.getOrDefault(emptyMap())
            // When no rung is chosen, picture is null and the vision path is skipped.
            val rung = VideoQuality.pick(pictures.keys, wanted)
            val picture = rung?.let { pictures[it] }
                ?.takeIf(::servesFurtherIn)
            // The list is empty unless the vision url is actually used, so rungs are only offered
            // when choosing one has an effect.
            videoQualities.update {
                it + (videoId to
                    if (picture != null) VideoQuality.choices(pictures.keys) else emptyList())
            }
            // The fallback ignores wanted and uses plainVideo's default height limit.
            picture ?: plainVideo(videoId)
        }

    /** True when a kilobyte from the middle of the file can be fetched. */
    @Suppress("TooGenericExceptionCaught")
    private fun servesFurtherIn(url: String): Boolean = runCatching {
        // Reads the content length from the clen query parameter; without it the length is 0 and
        // the probe asks for the first kilobyte.
        val length = Regex("[?&]clen=([0-9]+)").find(url)
            ?.groupValues?.get(1)?.toLong() ?: 0L
        // With clen=2000000, searchAt is 1000000 and the header asks for bytes=1000000-1001023.
        val searchAt = length / 2
        val probe = Request.Builder().url(url)
            .header("Range", "bytes=$searchAt-${searchAt + 1023}").build()
        // Any 2xx status counts, and any exception becomes false through getOrDefault.
        Http.client.newCall(probe).execute().use { it.isSuccessful }
    }.getOrDefault(false)

    /**
     * Takes the same gate as resolve, so it waits for any audio fetch in progress.
     */
    private suspend fun plainVideo(videoId: String, maxHeight: Int = 480): String? =
        gate.withLock {
            withContext(Dispatchers.IO) {
                init
                val extractor = ServiceList.YouTube.getStreamExtractor(
                    "https://www.youtube.com/watch?v=$videoId"
                )
                // Only progressive MP4 streams with a height from 1 to maxHeight are kept. avc1
                // codecs sort first, then taller ones: avc1 at 360 beats another codec at 480.
                // Null when nothing passes.
                extractor.fetchPage()
                (extractor.videoOnlyStreams.orEmpty() + extractor.videoStreams.orEmpty())
                    .filter { !it.content.isNullOrBlank() }
                    .filter { it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
                    .filter { it.format?.mimeType == "video/mp4" }
                    .filter { it.height in 1..maxHeight }
                    .sortedWith(
                        compareByDescending<VideoStream> { it.codec?.startsWith("avc1") == true }
                            .thenByDescending<VideoStream> { it.height }
                    )
                    .firstOrNull()?.content
            }
        }

    /** The stream remembered for videoId at the current cap, if any. */
    fun known(videoId: String, kind: Kind = Kind.AAC): Stream? =
        found[key(videoId, kind)]?.second

    /** Drop the entry after a media failure so the next pick re-resolves. */
    fun forget(videoId: String) {
        // The trailing slash keeps forget("abc") from dropping entries for "abcd". Every kind and
        // cap of the video goes.
        found.keys.removeAll { it.startsWith("$videoId/") }
    }

    /**
     * NewPipeExtractor's downloader on this object's client: headers kept as
     * NewPipe sets them, a browser User-Agent added when missing, 429 turned
     * into a ReCaptchaException and the next endpoint answered locally with
     * an empty response.
     */
    private object OkHttpDownloader : Downloader() {

        override fun execute(request: org.schabi.newpipe.extractor.downloader.Request):
            org.schabi.newpipe.extractor.downloader.Response {
            val url = request.url()
            // Calls to this endpoint never leave the process; NewPipe gets a fixed 200 with an
            // empty-shaped body.
            if (NEXT_ENDPOINT in url) {
                return org.schabi.newpipe.extractor.downloader.Response(
                    200, "OK", mapOf(), EMPTY_NEXT_RESPONSE, request.url()
                )
            }
            // No data to send means no body, and the method comes from NewPipe as given.
            val body = request.dataToSend()?.toRequestBody()
            val builder = Request.Builder()
                .method(request.httpMethod(), body)
                .url(request.url())
            var hasUserAgent = false
            request.headers().forEach { (name, values) ->
                if (name.equals("User-Agent", ignoreCase = true) && values.isNotEmpty()) {
                    hasUserAgent = true
                }
                // Multi-valued headers are cleared and re-added so every value is sent; header()
                // on a single value replaces any earlier one.
                if (values.size > 1) {
                    builder.removeHeader(name)
                    values.forEach { builder.addHeader(name, it) }
                } else if (values.size == 1) {
                    builder.header(name, values[0])
                }
            }
            // Added only when NewPipe supplied no non-empty User-Agent of its own.
            if (!hasUserAgent) {
                builder.header(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36"
                )
            }
            val response = client.newCall(builder.build()).execute()

            // The response is closed before throwing so its connection goes back to the pool.
            if (response.code == 429) {
                response.close()
                throw ReCaptchaException("reCaptcha Challenge requested", request.url())
            }
            // The body is read fully into a string. The url reported is the final request's, after
            // any redirects.
            return org.schabi.newpipe.extractor.downloader.Response(
                response.code,
                response.message,
                response.headers.toMultimap(),
                response.body.string(),
                response.request.url.toString(),
            )
        }
    }

    // Its own client: a separate connection pool and a 20-second call timeout.
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectionPool(ConnectionPool())
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Requests to this endpoint get EMPTY_NEXT_RESPONSE instead of going out. */
    private const val NEXT_ENDPOINT = "/youtubei/v1/next"
    /**
     * Every top-level field is present but empty, so code that reads them finds the keys.
     */
    private const val EMPTY_NEXT_RESPONSE =
        "{\"responseContext\":{},\"contents\":{},\"currentVideoEndpoint\":{},\"trackingParams\":\"\"}"
}
