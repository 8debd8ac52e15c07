/*
 * Fetches LibriVox audiobook listings, book details and chapter audio paths from the Internet
 * Archive, and keeps one saved listening position per book. search and book run on the IO
 * dispatcher, call the advancedsearch and metadata endpoints through get, and turn the JSON into
 * Book, BookPage and Chapter values. Chapter ids carry the "book:" prefix, the item id and the
 * file name, so bookOf and urlOf can take them apart again. Progress lives in a StateFlow map
 * keyed by item id: init loads it from preferences, save and applyFromSync change it, and every
 * change is capped at MAX_BOOKS and written back as a JSON array. Until init has run, changes stay
 * in memory only.
 */
package com.drameto.data.audiobooks

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.drameto.data.Http
import com.drameto.data.model.Song
import com.drameto.data.storage.KlangPrefs
import com.drameto.i18n.Tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object Audiobooks {

    data class Book(
        val id: String,                 // Internet Archive item identifier
        val title: String,
        val author: String,
        val runtime: String? = null,    // IA's own total-length string
    ) {
        /**
         * Computed on every read from the archive base and the item id, so it never goes stale if
         * a Book is copied with another id.
         */
        val coverUrl get() = "$ARCHIVE/services/img/$id"
    }

    /**
     * bookOf and urlOf split the id at the first "/" after the prefix, so the item id itself must
     * not contain "/".
     */
    data class Chapter(
        val id: String,                 // "$PREFIX$bookId/$fileName" — fileName may itself contain "/"
        val number: Int,
        val title: String,
        val durationMs: Long,
    )

    data class BookPage(
        val book: Book,
        val description: String?,       // HTML already stripped
        val readers: String?,
        val chapters: List<Chapter>,    // already sorted by track number
    )

    /** Saved listening position for one book. */
    @Serializable
    data class Progress(
        val bookId: String,             // IA item identifier — same value book:<bookId>/... carries
        val chapterId: String,          // book:<bookId>/<fileName>
        val positionMs: Long,
        val updatedAt: Long,
        val title: String,              // snapshotted at save time — see save()
        val author: String,
    )

    /**
     * isChapter tests only this prefix, so any id starting with "book:" is routed to the audiobook
     * code.
     */
    private const val PREFIX = "book:"
    /** `-Dklang.archive.host` points it at another host (the stand-in, stubs/archive). */
    private val ARCHIVE get() = System.getProperty("klang.archive.host") ?: "https://archive.org"
    private const val COLLECTION = "librivoxaudio"

    /**
     * Stays null until init runs, and persist does nothing while it is null.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Keyed by bookId, so a book never has more than one entry; a newer save for any chapter
     * replaces the book's entry.
     */
    private val _progress = MutableStateFlow<Map<String, Progress>>(emptyMap())
    val progress: StateFlow<Map<String, Progress>> = _progress

    fun isChapter(id: String): Boolean = id.startsWith(PREFIX)

    /**
     * A bad stored string or an entry missing a required key makes runCatching fall back to an
     * empty map instead of throwing. Title and author use optString, so entries without them load
     * with "". If two entries share a book id, associateBy keeps the later one.
     */
    fun init(context: Context) {
        val p = KlangPrefs.get(context, "audiobooks").also { prefs = it }
        _progress.value = runCatching {
            val list = JSONArray(p.getString("progress", "[]"))
            List(list.length()) { i ->
                val o = list.getJSONObject(i)
                Progress(
                    bookId = o.getString("book"),
                    chapterId = o.getString("chapter"),
                    positionMs = o.getLong("pos"),
                    updatedAt = o.getLong("at"),
                    title = o.optString("title"),
                    author = o.optString("author"),
                )
            }.associateBy { it.bookId }
        }.getOrDefault(emptyMap())
    }

    /**
     * Records the position in [chapterId]'s book, keeps only the [MAX_BOOKS] most recently
     * updated books, then persists the map.
     */
    fun save(chapterId: String, positionMs: Long, title: String, author: String) {
        // For example "book:abc/CD1/01.mp3" gives "abc", so every chapter of a book shares one
        // entry.
        val bookId = bookOf(chapterId)
        // A book already in progress keeps the title/author it was first saved with.
        val existing = _progress.value[bookId]
        val next = Progress(
            bookId = bookId,
            chapterId = chapterId,
            positionMs = positionMs,
            updatedAt = System.currentTimeMillis(),
            title = existing?.title ?: title,
            author = existing?.author ?: author,
        )
        // Sorting newest first before take keeps the entry just saved, since it has the current
        // time, and drops the oldest once there are more than MAX_BOOKS. associateBy keeps that
        // order, so persist writes newest first.
        _progress.value = (_progress.value + (bookId to next))
            .values.sortedByDescending { it.updatedAt }.take(MAX_BOOKS).associateBy { it.bookId }
        persist()
    }

    /**
     * Folds synced changes into the existing map: [deletes] are removed, [upserts] added
     * or replaced, then the [MAX_BOOKS] newest are kept and persisted.
     */
    fun applyFromSync(upserts: Map<String, Progress>, deletes: Set<String>) {
        // Deletes are removed before upserts are added, so an id present in both ends up as the
        // upsert. Upserts are taken as they come, even when older than the local entry, and may
        // then fall to the cap.
        _progress.value = (_progress.value - deletes + upserts)
            .values
            .sortedByDescending { it.updatedAt }
            .take(MAX_BOOKS)
            .associateBy { it.bookId }
        persist()
    }

    /** Test-only reset. */
    internal fun resetForTest() {
        // Clears memory only; stored preferences are left untouched.
        _progress.value = emptyMap()
    }

    private fun persist() {
        val p = prefs ?: return
        val arr = JSONArray()
        _progress.value.values.forEach { pr ->
            arr.put(
                JSONObject()
                    .put("book", pr.bookId)
                    .put("chapter", pr.chapterId)
                    .put("pos", pr.positionMs)
                    .put("at", pr.updatedAt)
                    .put("title", pr.title)
                    .put("author", pr.author)
            )
        }
        // apply writes in the background and does not report failure to the caller.
        p.edit().putString("progress", arr.toString()).apply()
    }

    /**
     * Where playback last stopped within [chapterId]'s book — null for a fresh book, a
     * chapter that isn't this book's last-listened one, or a position not past
     * [RESUME_MIN_MS].
     */
    fun resumeAt(chapterId: String): Long? {
        val p = _progress.value[bookOf(chapterId)] ?: return null
        // For example with a saved chapter "book:a/2.mp3" at 20000 ms, asking for that chapter
        // gives 20000 and asking for "book:a/3.mp3" gives null; a position of exactly 15000 also
        // gives null, since it must be greater than RESUME_MIN_MS.
        return p.positionMs.takeIf { p.chapterId == chapterId && it > RESUME_MIN_MS }
    }

    /**
     * Newest first, matching the order save and applyFromSync keep.
     */
    fun inProgress(): List<Progress> = _progress.value.values.sortedByDescending { it.updatedAt }

    /**
     * Works with or without the prefix; an id with no "/" returns everything after the prefix.
     */
    fun bookOf(chapterId: String): String = chapterId.removePrefix(PREFIX).substringBefore('/')

    /**
     * Encodes each path segment of the file name on its own, so "/" separators inside it
     * stay path separators.
     */
    fun urlOf(chapterId: String): String {
        val rest = chapterId.removePrefix(PREFIX)
        val book = rest.substringBefore('/')
        val file = rest.substringAfter('/')
        // For example "book:abc/CD 1/01.mp3" becomes the download path "abc/CD%201/01.mp3", with
        // the space encoded in each segment and the "/" kept.
        return "$ARCHIVE/download/${Uri.encode(book)}/" +
            file.split('/').joinToString("/") { Uri.encode(it) }
    }

    /**
     * Same as a search with no query, so results come ordered by download count.
     */
    suspend fun popular(page: Int = 1): List<Book> = search(null, page)

    /** Searches the LibriVox collection by title or creator; a null or blank query lists it by downloads. */
    suspend fun search(query: String?, page: Int = 1): List<Book> = withContext(Dispatchers.IO) {
        // A query such as "Pride & Prejudice" becomes "Pride   Prejudice", the "&" turned into
        // spaces. A query made only of symbols such as "!!!" is blank after cleaning, so no title
        // or creator filter is added.
        val q = buildString {
            append("collection:").append(COLLECTION).append(" AND mediatype:audio")
            // Only letters, digits, whitespace, apostrophes and hyphens reach the query.
            query?.trim()?.takeIf { it.isNotEmpty() }
                ?.replace(Regex("[^\\p{L}\\p{N}\\s'-]"), " ")?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { append(" AND (title:(").append(it).append(") OR creator:(").append(it).append("))") }
        }
        // Asks only for the four fields parseBook reads, PAGE_SIZE rows at a time, with page
        // counting from 1 by default.
        val url = "$ARCHIVE/advancedsearch.php".toHttpUrl().newBuilder()
            .addQueryParameter("q", q)
            .addQueryParameter("fl[]", "identifier")
            .addQueryParameter("fl[]", "title")
            .addQueryParameter("fl[]", "creator")
            .addQueryParameter("fl[]", "runtime")
            .addQueryParameter("sort[]", "downloads desc")
            .addQueryParameter("rows", PAGE_SIZE.toString())
            .addQueryParameter("page", page.toString())
            .addQueryParameter("output", "json")
            .build()
        // A non-success status throws from get, and a reply without response.docs throws a
        // JSONException; neither is caught here.
        val docs = JSONObject(get(url.toString())).getJSONObject("response").getJSONArray("docs")
        // Docs without an identifier or a usable title are dropped, so a page can hold fewer than
        // PAGE_SIZE books.
        List(docs.length()) { docs.getJSONObject(it) }.mapNotNull(::parseBook)
    }

    suspend fun book(id: String): BookPage = withContext(Dispatchers.IO) {
        val root = JSONObject(get("$ARCHIVE/metadata/${Uri.encode(id)}"))
        val meta = root.getJSONObject("metadata")
        // If removing a trailing "by ..." leaves an empty title, the item id is shown instead.
        val book = Book(
            id = id,
            title = clean(text(meta, "title")).ifEmpty { id },
            author = cleanAuthor(text(meta, "creator")),
            runtime = text(meta, "runtime").takeIf { it.isNotEmpty() },
        )
        // readers is always null on this path.
        BookPage(
            book = book,
            description = text(meta, "description").takeIf { it.isNotEmpty() }?.let(::stripHtml),
            readers = null,
            chapters = chapters(id, root.getJSONArray("files")),
        )
    }

    internal fun chapters(id: String, files: JSONArray): List<Chapter> {
        val all = List(files.length()) { files.getJSONObject(it) }
        // Use only one encode: the first format in FORMATS' preference order that the item has.
        val format = FORMATS.firstOrNull { f -> all.any { it.optString("format") == f } }
            ?: return emptyList()
        return all
            .filter { it.optString("format") == format }
            .mapIndexed { i, f ->
                // `track` may be "14/14" (track/total) — take the part before "/",
                // fall back to array position rather than 0.
                val number = f.optString("track").substringBefore('/').toIntOrNull() ?: (i + 1)
                Chapter(
                    id = "$PREFIX$id/${f.optString("name")}",
                    number = number,
                    title = f.optString("title").ifBlank { "Chapter $number" },
                    durationMs = parseLength(f.optString("length")),
                )
            }
            // Ties on the track number fall back to the id.
            .sortedWith(compareBy<Chapter> { it.number }.thenBy { it.id })
    }

    /**
     * A zero duration means unknown length, so the song gets no duration text.
     */
    fun Chapter.toSong(book: Book) = Song(
        videoId = id,
        title = title,
        artist = book.author,
        thumbnailUrl = book.coverUrl,
        durationText = if (durationMs > 0) clock(durationMs) else null,
        albumName = book.title,
    )

    /**
     * Accepts seconds ("857.50") or [H:]M:SS; anything else becomes 0 ("unknown length")
     * rather than an exception.
     */
    internal fun parseLength(text: String): Long {
        // "857.50" gives 857500. A string like "12:30" is not a double and falls through to the
        // colon split.
        text.toDoubleOrNull()?.let { return (it * 1000).toLong() }
        val parts = text.split(':').mapNotNull(String::toLongOrNull)
        return when (parts.size) {
            // "12:30" gives (12*60+30)*1000 = 750000. Parts that are not whole numbers are dropped
            // by mapNotNull before counting.
            2 -> (parts[0] * 60 + parts[1]) * 1000
            // "1:02:03" gives (3600+120+3)*1000 = 3723000.
            3 -> (parts[0] * 3600 + parts[1] * 60 + parts[2]) * 1000
            else -> 0L
        }
    }

    private fun clock(ms: Long): String {
        val s = ms / 1000
        // Seconds are truncated: 3723000 gives "1:02:03" and 750000 gives "12:30".
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }

    internal fun parseBook(doc: JSONObject): Book? {
        // A blank identifier or a title that is blank after clean makes the whole doc unusable, so
        // null is returned.
        val id = doc.optString("identifier").takeIf(String::isNotBlank) ?: return null
        val title = clean(text(doc, "title")).takeIf(String::isNotBlank) ?: return null
        return Book(
            id = id,
            title = title,
            author = cleanAuthor(text(doc, "creator")),
            runtime = text(doc, "runtime").takeIf(String::isNotEmpty),
        )
    }

    // A metadata field may come back as a bare string or as an array of them — never
    // assume the cast.
    internal fun text(o: JSONObject, key: String): String {
        val v = o.opt(key)
        // For example ["A","B"] gives "A, B", while numbers and booleans come back through
        // toString.
        return when (v) {
            is JSONArray -> List(v.length()) { v.optString(it) }.joinToString(", ")
            null, JSONObject.NULL -> ""
            else -> v.toString()
        }
    }

    /** Drops a trailing "by …" from a title. */
    internal fun clean(title: String) =
        title.replace(Regex(""",?\s+by\s+[^,]+$""", RegexOption.IGNORE_CASE), "").trim()

    /**
     * Takes the first of ";"-separated creators, drops parenthesised parts and turns
     * "Last, First" into "First Last" when there are exactly two comma-separated parts and
     * the second has no space; anything else is left as is, or "LibriVox" when empty.
     */
    internal fun cleanAuthor(raw: String): String {
        // For example "Austen, Jane (1775-1817); Someone" keeps "Austen, Jane", which becomes
        // "Jane Austen"; "Doe, John Q." is left as is because "John Q." contains a space.
        val first = raw.split(';').first().replace(Regex("""\s*\(.*?\)"""), "").trim()
        val parts = first.split(',').map(String::trim)
        return if (parts.size == 2 && ' ' !in parts[1]) "${parts[1]} ${parts[0]}"
        else first.ifEmpty { "LibriVox" }
    }

    /**
     * Just enough for plain archive.org description markup — "<br>"-separated paragraphs
     * plus a handful of entities — not a general HTML parser.
     */
    internal fun stripHtml(html: String): String =
        html.replace(Regex("""<br\s*/?>""", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("""<[^>]+>"""), "")
            .replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'")
            .trim()

    /** Audio formats in order of preference. */
    private val FORMATS = listOf("128Kbps MP3", "VBR MP3", "64Kbps MP3")
    private const val PAGE_SIZE = 30
    /**
     * 15 seconds; resumeAt only resumes positions past this.
     */
    private const val RESUME_MIN_MS = 15_000L
    /**
     * Upper limit on books kept by save and applyFromSync.
     */
    private const val MAX_BOOKS = 50

    /**
     * Blocks on execute, which is why search and book switch to Dispatchers.IO first. A
     * non-success status throws an IllegalStateException whose translated message includes the
     * status code.
     */
    private fun get(url: String): String {
        Http.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) error(Tr.f("The Internet Archive said {0}", r.code))
            // The whole body is read into memory before use closes the response.
            return r.body.string()
        }
    }
}
