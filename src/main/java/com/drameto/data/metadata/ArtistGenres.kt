/*
 * Keeps a genre for each artist, keyed by a normalised form of the name and learned from the
 * iTunes Search API. init must run first: it loads stored answers from preferences, drops the
 * expired or unreadable ones, and publishes the hits through genres. learn then asks about unknown
 * artists one at a time. It stores every answer, with a miss saved as an empty genre, and adds the
 * hits to the same flow. pick and display choose the genre out of a response, and key is the
 * single normalisation used for storing, looking up and matching.
 */
package com.drameto.data.metadata

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.drameto.data.lossless.LosslessHttp
import com.drameto.data.storage.KlangPrefs
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Learns an artist's musical genre from Apple's Search API.
 *
 * The entity is `musicArtist`, so the JSON names the genre outright and nothing has to be read
 * out of a track.
 *
 * Every hit and every miss is remembered, so an artist is not looked up again while the answer is
 * kept. Hits live for four months and misses for two weeks: a miss means "that catalogue did not
 * have them today", not that tomorrow's answer has to be the same.
 */
object ArtistGenres {

    /**
     * 120 days is 10,368,000,000 ms, more than an Int can hold, so the L suffix makes the whole
     * product a Long.
     */
    private const val KEEP_FOUND_MS = 120L * 24 * 60 * 60 * 1000
    private const val KEEP_MISS_MS = 14L * 24 * 60 * 60 * 1000

    /**
     * Stays null until init runs; every use goes through ?., so before that nothing is stored and
     * misses are asked about again.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Holds only hits; misses live in prefs alone.
     */
    private val found = MutableStateFlow<Map<String, String>>(emptyMap())
    val genres: StateFlow<Map<String, String>> = found.asStateFlow()

    fun init(context: Context) {
        val p = KlangPrefs.get(context, "artist_genres")
        prefs = p

        val now = System.currentTimeMillis()
        val kept = LinkedHashMap<String, String>()
        val stale = ArrayList<String>()
        for ((artistKey, value) in p.all) {
            // A value that is not a String, or that parse rejects, is treated as stale and
            // removed.
            val parsed = (value as? String)?.let { parse(it) } ?: run {
                stale += artistKey
                continue
            }
            val (storedAt, genre) = parsed
            val keepFor = if (genre.isEmpty()) KEEP_MISS_MS else KEEP_FOUND_MS
            // A miss stored 15 days ago is stale because 15 ≥ 14, while a hit of the same age is
            // kept.
            if (now - storedAt >= keepFor) stale += artistKey else if (genre.isNotEmpty()) kept[artistKey] = genre
        }
        if (stale.isNotEmpty()) p.edit { stale.forEach { remove(it) } }
        // Replaces the map as a whole; anything learn found earlier is also in prefs, so it is
        // reloaded.
        found.value = kept
    }

    fun genreOf(artist: String): String? = found.value[key(artist)]

    private val learning = AtomicBoolean(false)

    /** Look up whatever is not yet known, quietly, a handful at a time. */
    suspend fun learn(artists: List<String>, max: Int = 25) {
        // A call made while another learn is running returns at once, without waiting.
        if (!learning.compareAndSet(false, true)) return
        try {
            var asked = 0
            // Where several spellings share a key, only the first is used.
            for (artist in artists.distinctBy { key(it) }) {
                if (asked >= max) break
                val artistKey = key(artist)
                // An empty key, such as a name made only of punctuation, is never asked about.
                if (artistKey.isEmpty() || artistKey in found.value) continue
                if (prefs?.contains(artistKey) == true) continue   // a miss is remembered too

                // Only real requests count toward max; skipped artists do not.
                asked++
                val url = "${System.getProperty("klang.itunes.host") ?: "https://itunes.apple.com"}/search".toHttpUrl().newBuilder()
                    .addQueryParameter("term", artist)
                    .addQueryParameter("media", "music")
                    .addQueryParameter("entity", "musicArtist")
                    .addQueryParameter("limit", "10")
                    .addQueryParameter(
                        "country",
                        Locale.getDefault().country.takeIf { c -> c.length == 2 } ?: "US",
                    )
                    .build()
                val response = AppleSearchGate.paced {
                    LosslessHttp.text(url.toString())
                }
                // A body that is not a JSON object throws before anything is stored, so the caught
                // exception ends the loop and this artist is asked about again next time.
                val genre = pick(Json.parseToJsonElement(response).jsonObject, artist)
                // A miss is written as "millis|", which parse reads back as an empty genre.
                prefs?.edit { putString(artistKey, "${System.currentTimeMillis()}|${genre ?: ""}") }
                genre?.let { found.value = found.value + (artistKey to it) }
            }
        } catch (e: CancellationException) {
            // Rethrown so that the broad catch below does not swallow coroutine cancellation.
            throw e
        } catch (_: Exception) {
            // No network, throttled, a new shape. Whatever is already learned still works,
            // and a later call will try again.
        } finally {
            // Cleared on success, failure or cancellation alike, so later calls can run.
            learning.set(false)
        }
    }

    /**
     * The artist that iTunes is talking about, matched by name, and their `primaryGenreName`,
     * with the tags that say nothing about a song left out.
     */
    internal fun pick(response: JsonObject, artist: String): String? {
        val wanted = key(artist)
        for (element in (response["results"] as? JsonArray).orEmpty()) {
            val match = element as? JsonObject ?: continue
            val name = (match["artistName"] as? JsonPrimitive)?.contentOrNull ?: continue
            // Comparing keys lets "Beyonce" match "Beyoncé".
            if (key(name) != wanted) continue
            val genre = (match["primaryGenreName"] as? JsonPrimitive)?.contentOrNull ?: continue
            // A result whose genre display rejects, such as "Music", is passed over so that a
            // later same-named result can still answer.
            display(genre)?.let { return it }
        }
        return null
    }

    /**
     * An artist who is only ever filed as 'Music' has given us nothing to sort them by, which
     * is a reason to ask again later, not an answer to store.
     */
    internal fun display(genre: String): String? =
        when (val g = genre.trim()) {
            "", "Music" -> null
            // Shorter names for some of Apple's genre labels.
            "Hip-Hop/Rap" -> "Hip-Hop"
            "R&B/Soul" -> "R&B"
            "Devotional & Spiritual" -> "Devotional"
            "Singer/Songwriter" -> "Singer-songwriter"
            "Soundtrack" -> "Film & Soundtrack"
            else -> g
        }

    /**
     * NFKD splits accented letters into a base letter plus marks. The marks are then stripped, and
     * so is everything that is not a letter or digit: "Beyoncé & Jay-Z" becomes "beyoncejayz".
     */
    fun key(artist: String): String =
        Normalizer.normalize(artist, Normalizer.Form.NFKD)
            .lowercase()
            .replace("\\p{M}+".toRegex(), "")
            .replace("[^\\p{L}\\p{N}]".toRegex(), "")

    /** `storedAtMillis|genre`, the genre empty when nothing was found. */
    private fun parse(value: String): Pair<Long, String>? {
        val bar = value.indexOf('|')
        // Rejects both a missing bar (-1) and an empty timestamp (0); "1700|" parses to 1700 with
        // an empty genre.
        if (bar <= 0) return null
        return value.substring(0, bar).toLongOrNull()?.let { it to value.substring(bar + 1) }
    }
}
