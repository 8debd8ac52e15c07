/*
 * Fetches a video's caption tracks from the Innertube player response, chooses one, downloads its
 * body and turns it into timed lyric lines. All public entry points follow the same path:
 * captionList reads the track list, tracksIn and spokenIn read the tracks and the spoken language,
 * a track is selected, then linesAt downloads it and parse converts it. lookup keeps only the
 * uploader's track in the spoken language and only when the text passes looksLikeLyrics.
 * transcript falls back through a longer chain, and choices and lines let the user pick a track or
 * a translation. Nothing is kept between calls except the constant NOTES set and CREDIT pattern.
 */
package com.drameto.data.lyrics

import com.drameto.data.Http
import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.PlayerClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.Request

// Caption tracks come from the Innertube player response: a track whose
// `kind` is `asr` is machine-generated, any other is the uploader's own.
object YouTubeCaptions {

    /**
     * Fetches the uploader's captions for a video and returns them as synced
     * lyrics when they read like lyrics. A video without such captions is not
     * an error: `null` says so.
     *
     * @param durationMs when positive, captions spanning less than thirty
     *   percent of it are rejected.
     */
    suspend fun lookup(videoId: String, durationMs: Long = 0): Lyrics? {
        // A video without captions yields an empty object here, so tracksIn finds no tracks, pick
        // returns null and nothing is downloaded.
        val captions = captionList(videoId)
        val track = pick(tracksIn(captions), spokenIn(captions)) ?: return null
        // A chosen track without a baseUrl also ends in null rather than in empty lyrics.
        val lines = linesAt(track.str("baseUrl") ?: return null)
        return if (looksLikeLyrics(lines, durationMs)) {
            // A negative duration is reported as 0; looksLikeLyrics already skipped the span check
            // because it only applies when durationMs > 0.
            Lyrics.Synced(lines, "YouTube captions", recordingMs = durationMs.coerceAtLeast(0))
        } else null
    }

    /**
     * The video's transcript, preferring the uploader's track in the spoken
     * language and falling back to machine-written ones. Unlike `lookup`, it
     * is returned even when the text does not read like lyrics.
     */
    suspend fun transcript(videoId: String): List<LyricLine> {
        val captions = captionList(videoId)
        // An empty list stands for no track, a track without a URL, or a failed download alike.
        return transcriptTrack(captions)?.str("baseUrl")
            ?.let { linesAt(it) }
            ?: emptyList()
    }

    /**
     * A captioned video's tracks: those in the spoken language first, then
     * every other language a track exists for, then the wanted languages
     * YouTube can translate into. The user picks between them.
     */
    suspend fun choices(videoId: String, wanted: List<String>): List<Choice> =
        choices(captionList(videoId), wanted)

    /**
     * A translated choice carries its &tlang parameter in the URL, so the same download returns
     * the translated text.
     */
    suspend fun lines(choice: Choice): List<LyricLine> = linesAt(choice.url)

    private suspend fun captionList(videoId: String): JsonObject {
        // The track URLs are later fetched with this same client's User-Agent in linesAt.
        val player = Innertube.player(videoId, PlayerClient.ANDROID_VR)
        return (player["captions"] as? JsonObject)?.get("playerCaptionsTracklistRenderer") as? JsonObject
            ?: JsonObject(emptyMap())
    }

    /**
     * A blocking OkHttp call on the caller's thread; a non-2xx status gives an empty list, while
     * an IOException from execute propagates to the caller.
     */
    private fun linesAt(url: String): List<LyricLine> {
        val request = Request.Builder()
            .url(url)
            // Fetched as the same client whose player response listed the tracks.
            .header("User-Agent", PlayerClient.ANDROID_VR.userAgent)
            .build()
        Http.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            return parse(response.body!!.string())
        }
    }

    /**
     * Gives null for a missing key, a non-primitive value or a JSON null.
     */
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Entries that are not objects are skipped, and a missing array reads as empty.
     */
    private fun tracksIn(captions: JsonObject) =
        ((captions["captionTracks"] as? JsonArray) ?: JsonArray(emptyList()))
            .mapNotNull { it as? JsonObject }

    // A language code's base: a track that labels itself "en-US" is English
    // like any other.
    private fun base(language: String) = language.substringBefore('-').lowercase()

    // The language the video is spoken in. The audio track whose id ends in
    // ".4" is used, else the default audio track; its language comes from the
    // id's prefix ("es.4"), else from the caption track it points to.
    private fun spokenIn(captions: JsonObject): String? {
        val audioTracks = ((captions["audioTracks"] as? JsonArray) ?: JsonArray(emptyList()))
            .mapNotNull { it as? JsonObject }
        // For example an id "es.4" wins over other tracks; otherwise defaultAudioTrackIndex is
        // used, and 0 when it is missing or not a number.
        val audio = audioTracks.firstOrNull { it.str("audioTrackId")?.endsWith(".4") == true }
            ?: audioTracks.getOrNull(captions.str("defaultAudioTrackIndex")?.toIntOrNull() ?: 0)
        // "en-US.4" gives "en-US" and then base "en"; a blank or "und" prefix falls through to the
        // caption track lookup.
        audio?.str("audioTrackId")?.substringBefore('.')?.takeIf { it.isNotBlank() && it != "und" }
            ?.let { return base(it) }
        // Only the first listed caption index is consulted.
        val index = ((audio?.get("captionTrackIndices") as? JsonArray)
            ?.firstOrNull() as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
        // With no index, getOrNull(-1) is null and the language stays unknown.
        tracksIn(captions).getOrNull(index ?: -1)?.str("languageCode")?.let { return base(it) }
        return null
    }

    internal fun transcriptTrack(captions: JsonObject): JsonObject? {
        val tracks = tracksIn(captions)
        val spoken = spokenIn(captions)
        // Unlike lookup, this chain returns a track whenever at least one exists.
        return pick(tracks, spoken)
            // Otherwise any track in the spoken language, then a machine
            // track, then whatever comes first.
            ?: tracks.firstOrNull { spoken != null && base(it.str("languageCode") ?: "") == spoken }
            ?: tracks.firstOrNull { it.str("kind") == "asr" }
            ?: tracks.firstOrNull()
    }

    internal fun choices(captions: JsonObject, wanted: List<String>): List<Choice> {
        val spoken = spokenIn(captions)
        // Every track that has both a language and a URL, marked auto when its kind is "asr".
        val techClosed = mutableListOf<Choice>()
        for (track in tracksIn(captions)) {
            val language = track.str("languageCode") ?: continue
            val url = track.str("baseUrl") ?: continue
            techClosed += Choice(language, url, track.str("kind") == "asr")
        }
        // Tracks in the spoken language first, uploader tracks before
        // machine ones.
        val own = techClosed
            .sortedWith(compareByDescending<Choice> { base(it.language) == spoken }.thenBy { it.auto })
            // Where a caption exists in both hands, the uploader's earns
            // its place and YouTube's machine line steps aside.
            .distinctBy { base(it.language) }
        // Translations are requested from the first track, for wanted
        // languages no track already has.
        val source = own.firstOrNull() ?: return emptyList()
        // Worked case: the tracks are en (asr), en-GB (uploader) and de (uploader), and the spoken
        // language is en. Sorting gives en-GB, en, de, and distinctBy leaves en-GB and de. The
        // offered set is {en, de} and the source is en-GB. When the list is empty, the function
        // has already returned an empty list.
        val offered = own.map { base(it.language) }.toSet()
        // Continuing the case: wanted ["en-US", "fr", "FR"] reduces to en and fr, only fr is new,
        // and it is offered as en-GB's URL plus &tlang=fr.
        val translated = wanted.map { base(it) }.distinct()
            .filter { it !in offered }
            .map { Choice(it, "${source.url}&tlang=$it", true) }
        return own + translated
    }

    /** One caption track: its language, its URL, and whether it is machine-made or translated. */
    data class Choice(val language: String, val url: String, val auto: Boolean)

    /**
     * Whether captions read like lyrics: at least six lines, an average line
     * of at most 80 characters and, when the duration is known, spanning at
     * least thirty percent of it.
     */
    internal fun looksLikeLyrics(lines: List<LyricLine>, durationMs: Long): Boolean {
        /**
         * Fewer than six lines never count as lyrics, so the division below never sees zero.
         */
        if (lines.size < 6) return false
        /**
         * Integer division: 10 lines totalling 809 characters average 80 and pass, while 810
         * characters average 81 and fail.
         */
        val averageLength = lines.sumOf { it.text.length } / lines.size
        if (averageLength > 80) return false
        /**
         * The span runs from the first line's start to the last line's start, so a 200000 ms video
         * needs at least 60000 ms between them.
         */
        if (durationMs > 0 && lines.last().startMs - lines.first().startMs < durationMs * 0.3) return false
        return true
    }

    // Only uploader-made tracks qualify, in the spoken language (taken from
    // the machine track when not given). When no language is known, take the
    // uploader's single track.
    internal fun pick(tracks: List<JsonObject>, audio: String? = null): JsonObject? {
        // A track with no kind counts as the uploader's.
        val manual = tracks.filter { it.kind() != "asr" }
        if (manual.isEmpty()) return null
        val spoken = audio ?: tracks.firstOrNull { it.kind() == "asr" }?.language()
        // Exact language match first, then a match on the part before '-', so "en" finds "en-GB".
        // With no known language, two or more uploader tracks give null.
        return if (spoken != null) {
            manual.firstOrNull { it.language() == spoken }
                ?: manual.firstOrNull { it.language().substringBefore('-') == spoken.substringBefore('-') }
        } else manual.singleOrNull()
    }

    private fun JsonObject.kind() = (this["kind"] as? JsonPrimitive)?.contentOrNull
    /**
     * A missing code reads as an empty string rather than null.
     */
    private fun JsonObject.language() = (this["languageCode"] as? JsonPrimitive)?.contentOrNull ?: ""

    /** Parses json3 or timedtext XML caption bodies into lines. */
    internal fun parse(body: String): List<LyricLine> {
        val raw = ArrayList<Triple<Long, Long, String>>() // start, duration, text
        // A body starting with '{' is read as json3; anything else is read as timedtext XML.
        if (body.trimStart().startsWith("{")) {
            // The event must list tStartMs directly followed by dDurationMs. [^}] keeps one match
            // from running into a later event.
            val paragraph = Regex("""\"tStartMs\"\s*:\s*(\d+)\s*,\s*\"dDurationMs\"\s*:\s*(\d+)[^}]*?\"segs\"\s*:\s*\[([^\]\"]*(?:\"[^\"\\]*(?:\\.[^\"\\]*)*\"[^\]\"]*)*)]""", RegexOption.DOT_MATCHES_ALL)
            for (m in paragraph.findAll(body)) {
                // All utf8 segments of an event are unescaped and joined in order into one
                // caption.
                val text = Regex("""\"utf8\"\s*:\s*\"((?:[^\"\\]|\\.)*)\"""")
                    .findAll(m.groupValues[3])
                    .joinToString("") { unescapeJson(it.groupValues[1]) }
                raw += Triple(m.groupValues[1].toLong(), m.groupValues[2].toLong(), text)
            }
        } else {
            // Only <p> elements whose first two attributes are t then d are read.
            val paragraph = Regex("""<p\s+t="(\d+)"\s+d="(\d+)"[^>]*>(.*?)</p>""", RegexOption.DOT_MATCHES_ALL)
            for (m in paragraph.findAll(body)) {
                // Inner tags are stripped before unescaping, so escaped text such as &lt;b&gt;
                // survives as literal characters.
                val text = m.groupValues[3].replace(Regex("<[^>]+>"), "")
                raw += Triple(m.groupValues[1].toLong(), m.groupValues[2].toLong(), unescapeXml(text))
            }
        }
        // Lines that are only bracketed cues or credits are dropped; music
        // notes and extra whitespace are trimmed.
        fun decorative(s: String): Boolean {
            // "♪ [Music] ♪" trims to "[Music]" and is dropped, as is "(applause)".
            val t = s.trim { it.isWhitespace() || it in NOTES }
            if ((t.startsWith("[") || t.startsWith("(")) && t.replace(Regex("""\[[^\]]*]|\([^)]*\)"""), "").isBlank()) return true
            return CREDIT.containsMatchIn(t)
        }
        val cleaned = raw.mapNotNull { (start, dur, text) ->
            val t = text.replace('\n', ' ')
            if (decorative(t)) return@mapNotNull null
            // Runs of whitespace inside the line collapse to one space.
            val clean = t.trim { it.isWhitespace() || it in NOTES }.replace(Regex("\\s+"), " ")
            if (clean.isEmpty()) null else Triple(start, dur, clean)
        }
        // All-uppercase captions are turned into sentence case; mixed-case
        // ones keep their words.
        val shouting = cleaned.isNotEmpty() && cleaned.all { it.third == it.third.uppercase() }
        return cleaned.map { (start, dur, text) ->
            val line = if (shouting) text.lowercase().replaceFirstChar { it.uppercase() } else text
            // Each line ends at start plus duration, and its words are spread over that span by
            // LrcParser.spreadWords.
            LyricLine(start, start + dur, line, LrcParser.spreadWords(line, start, start + dur), false)
        }
    }

    /**
     * These notes are removed only at the ends of a line; notes inside a line stay.
     */
    private val NOTES = setOf('♪', '♫', '♬', '♩')

    // Credit lines ("subtitles by …", "lyrics:"), caption services, links and
    // copyright notices.
    private val CREDIT =
        Regex("""\b(?:subtitle[sd]?|captions?|captioned|transcri\w*|translat\w*|lyrics)\s*(?:by|:)|amara\.org|https?://|www\.|©""", RegexOption.IGNORE_CASE)

    /**
     * &amp; is replaced last so "&amp;lt;" becomes the text "&lt;" rather than "<".
     */
    private fun unescapeXml(s: String) = s.replace("&#39;", "'").replace("&quot;", "\"")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    private fun unescapeJson(s: String) =
        s.replace("\\n", "\n").replace("\\\"", "\"").replace("\\u0026", "&").replace("\\\\", "\\")
}
