/*
 * Live radio through the Radio Browser directory (a community list of stations with several
 * mirrors): popular stations, stations by tag, search, and the user's own shelf of saved
 * ("Your stations") and recently played stations, kept sealed in <filesDir>/radio/shelf.json.
 * A station plays as a Song whose videoId is "radio:<station uuid>". The first request picks a
 * mirror that answers and keeps it; the system property klang.radio.host names one host to use
 * instead (a stand-in server), reached over plain http when it is a loopback address.
 */
package com.drameto.data.radio

import android.content.Context
import com.drameto.data.DebugLog
import com.drameto.data.Http
import com.drameto.data.replaceFile
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray

/** Radio stations and the user's station shelf. */
object Radio {
    /** The directory's mirrors; any one of them answers the same API. */
    val SERVERS = listOf("de1.api.radio-browser.info", "de2.api.radio-browser.info", "fi1.api.radio-browser.info")

    private const val PREFIX = "radio:"
    private const val MAX_RECENT = 20

    val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The mirror in use, chosen on first need. */
    @Volatile
    var server: String? = System.getProperty("klang.radio.host")

    private var file: File? = null

    @Serializable
    data class Station(
        val uuid: String,
        val name: String,
        val url: String,
        val favicon: String? = null,
        val country: String? = null,
        val tags: List<String> = emptyList(),
        val codec: String? = null,
        val bitrate: Int = 0,
        val hls: Boolean = false,
    ) {
        /** The id its Song carries. */
        val id: String get() = PREFIX + uuid

        /** The stream as the now-playing card shows it, e.g. "MP3 · 128 kbps". */
        val details: String get() = listOfNotNull(
            codec?.takeIf { it.isNotBlank() && it != "UNKNOWN" },
            bitrate.takeIf { it > 0 }?.let { "$it kbps" },
        ).joinToString(" · ")
    }

    /** A station with how far it is from a given point. */
    data class Nearby(val station: Station, val distanceKm: Double)

    /** What the shelf file holds. */
    @Serializable
    data class Saved(val favourites: List<Station> = emptyList(), val recent: List<Station> = emptyList())

    private val _favourites = MutableStateFlow<List<Station>>(emptyList())
    val favourites: StateFlow<List<Station>> = _favourites.asStateFlow()
    private val _recent = MutableStateFlow<List<Station>>(emptyList())
    val recent: StateFlow<List<Station>> = _recent.asStateFlow()

    /** Stations seen in any answer this run, by uuid, so a playing station can be described. */
    private val known = java.util.concurrent.ConcurrentHashMap<String, Station>()

    fun init(context: Context) {
        val f = File(File(context.filesDir, "radio"), "shelf.json")
        file = f
        val saved = runCatching { json.decodeFromString(Saved.serializer(), readSealedText(f)) }.getOrDefault(Saved())
        _favourites.value = saved.favourites
        _recent.value = saved.recent
        (saved.favourites + saved.recent).forEach { known[it.uuid] = it }
    }

    fun isRadio(id: String): Boolean = id.startsWith(PREFIX)

    /** The station behind a radio song id, when it has been seen. */
    fun station(id: String): Station? = if (isRadio(id)) known[id.removePrefix(PREFIX)] else null

    fun isFavourite(uuid: String): Boolean = _favourites.value.any { it.uuid == uuid }

    @Synchronized
    fun setFavourite(station: Station, on: Boolean) {
        val rest = _favourites.value.filterNot { it.uuid == station.uuid }
        _favourites.value = if (on) rest + station else rest
        save()
    }

    /** Puts the station first among the recent ones and counts the click with the directory. */
    fun played(station: Station) {
        synchronized(this) {
            known[station.uuid] = station
            _recent.value = (listOf(station) + _recent.value.filterNot { it.uuid == station.uuid }).take(MAX_RECENT)
            save()
        }
        scope.launch { PlayedCount.run(station) }
    }

    /** The most played stations; null when the directory can't be reached. */
    suspend fun popular(limit: Int): List<Station>? = list(url("json/stations/topclick/$limit") {
        addQueryParameter("hidebroken", "true")
    })

    suspend fun byTag(tag: String): List<Station>? = list(url("json/stations/bytagexact/$tag") {
        addQueryParameter("hidebroken", "true")
        addQueryParameter("order", "clickcount")
        addQueryParameter("reverse", "true")
        addQueryParameter("limit", "60")
    })

    suspend fun search(query: String): List<Station>? = list(url("json/stations/search") {
        addQueryParameter("name", query)
        addQueryParameter("hidebroken", "true")
        addQueryParameter("order", "clickcount")
        addQueryParameter("reverse", "true")
        addQueryParameter("limit", "60")
    })

    private suspend fun list(url: HttpUrl): List<Station>? = withContext(Dispatchers.IO) {
        runCatching { parse(get(url)) }.onFailure { DebugLog.w("Radio", "list failed", it) }.getOrNull()
    }

    /** An API address on the mirror in use (picking one first if needed). */
    fun url(path: String, build: HttpUrl.Builder.() -> Unit = {}): HttpUrl {
        val host = server ?: pickServer()
        val scheme = if (host.startsWith("127.") || host.startsWith("localhost")) "http" else "https"
        return "$scheme://$host/$path".toHttpUrl().newBuilder().apply(build).build()
    }

    /** The request the directory asks of its clients: a telling User-Agent. */
    fun request(url: HttpUrl): Request = Request.Builder().url(url).header("User-Agent", "Klang").build()

    /** The body of one answer (blocking). */
    fun get(url: HttpUrl): String = Http.client.newCall(request(url)).execute().use { r ->
        if (!r.isSuccessful) throw IOException("Radio Browser answered ${r.code}")
        r.body?.string().orEmpty()
    }

    /** Stations from a directory answer; entries without a stream are dropped. */
    fun parse(text: String): List<Station> {
        val array = JSONArray(text)
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            val uuid = o.optString("stationuuid").ifBlank { return@mapNotNull null }
            val stream = o.optString("url_resolved").ifBlank { o.optString("url") }.ifBlank { return@mapNotNull null }
            Station(
                uuid = uuid,
                name = o.optString("name").trim().ifEmpty { "Radio" },
                url = stream,
                favicon = o.optString("favicon").ifBlank { null },
                country = o.optString("country").ifBlank { null },
                tags = o.optString("tags").split(',').map { it.trim() }.filter { it.isNotEmpty() },
                codec = o.optString("codec").ifBlank { null },
                bitrate = o.optInt("bitrate", 0),
                hls = o.optInt("hls", 0) == 1,
            ).also { known[it.uuid] = it }
        }
    }

    /** The first mirror whose stats answer, in random order. */
    private fun pickServer(): String {
        for (host in SERVERS.shuffled()) {
            val ok = runCatching {
                Http.client.newCall(request("https://$host/json/stats".toHttpUrl())).execute().use { it.isSuccessful }
            }.getOrDefault(false)
            if (ok) return host.also { server = it }
        }
        throw IOException("Radio Browser isn't answering")
    }

    private fun save() {
        val f = file ?: return
        val saved = Saved(_favourites.value, _recent.value)
        runCatching {
            f.parentFile.mkdirs()
            val tmp = File(f.parentFile, f.name + ".tmp")
            writeSealedText(tmp, json.encodeToString(Saved.serializer(), saved))
            replaceFile(tmp, f)
        }
    }
}
