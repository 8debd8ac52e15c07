package com.drameto.data.library

import com.drameto.data.DebugLog
import com.drameto.data.SongVersion
import com.drameto.data.isYouTubeId
import com.drameto.data.model.Song
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object SongStandIns {
    private const val TAG = "SongStandIns"
    private val json = Json { ignoreUnknownKeys = true }

    /** What the model said about one clip — its off-release match, a bare "a song, just not one I know", or nothing. */
    @Serializable
    data class Answer(val song: SongRef? = null, val at: Long, val isSong: Boolean = false)

    /**
     * Keyed by video id and concurrent, since find can run from several coroutines at once.
     */
    private val answers = ConcurrentHashMap<String, Answer>()
    /**
     * Null before init and after resetForTest, and save then skips the disk write.
     */
    @Volatile private var file: File? = null

    /** How long [find] waits for the model before taking the video as a video. */
    const val WAIT_MS = 2_500L

    /** "I don't know" gets asked again after two weeks. */
    private const val NONE_FOR_MS = 14L * 24 * 60 * 60 * 1000

    /**
     * Cap on cached answers; save drops the ones with the oldest `at` beyond it.
     */
    private const val MAX = 5_000
    private val ID = Regex("[A-Za-z0-9_-]{11}")

    internal fun init(dir: File) {
        val f = File(dir, "song-stand-ins.json").also { file = it }
        // A missing, unreadable or malformed file leaves the map unchanged, so the cache starts
        // empty instead of failing.
        runCatching { json.decodeFromString<Map<String, Answer>>(readSealedText(f)) }.getOrNull()
            ?.let { answers.putAll(it) }
    }

    internal fun resetForTest() {
        answers.clear()
        file = null
    }

    /** Only YouTube clips with a plain 11-character id that aren't podcast episodes are asked about. */
    fun askable(song: Song): Boolean =
        isYouTubeId(song.videoId) && ID.matches(song.videoId) && !Podcasts.isEpisode(song.videoId)

    /** The album version of this clip, if one is known. */
    fun known(videoId: String): Song? = answers[videoId]?.song?.toSong()

    /** Whether this clip has an answer that still holds: a match, "a song", or a "none" younger than [NONE_FOR_MS]. */
    fun decided(videoId: String, now: Long = System.currentTimeMillis()): Boolean = answers[videoId]?.let {
        // Only "none" answers expire: one stored 15 days ago has now - at above NONE_FOR_MS (14
        // days), so it is asked again. Matches and "a song" stay decided.
        it.song != null || it.isSong || now - it.at < NONE_FOR_MS
    } == true

    /**
     * The album version of a clip. Without a cached answer, [find] is asked within [timeoutMs] and its answer is
     * cached; an error or a timeout returns null and caches nothing.
     */
    suspend fun find(video: Song, timeoutMs: Long = WAIT_MS, find: suspend (Song) -> SongVersion.Answer =
        { video -> SongVersion.standIn(video) }): Song? {
        // A decided "a song" or "none" returns null here, since known only yields a match.
        if (decided(video.videoId)) return known(video.videoId)
        if (!askable(video)) return null
        val asked = withTimeoutOrNull(timeoutMs) {
            try {
                // Wrapping in Result keeps the lookup's own errors apart from a timeout, which
                // makes withTimeoutOrNull return null.
                Result.success(find(video))
            } catch (e: CancellationException) {
                // Rethrown so that the timeout and the caller's cancellation aren't logged as a
                // failed lookup.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        } ?: return null
        asked.onFailure { DebugLog.w(TAG, "couldn't ask about ${video.videoId}: ${it.message}") }
        val answer = asked.getOrNull() ?: return null
        val album = (answer as? SongVersion.Answer.Found)?.song
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            // Any answer other than Found or IsSong is stored with a null song and isSong false.
            // This is a "none" that expires.
            answers[video.videoId] = Answer(song = album?.let(SongRef::of), at = now, isSong = answer == SongVersion.Answer.IsSong)
            // The album version answers for itself — if it's ever fed back here, asking it is a second model call for
            // the answer we already have.
            album?.let { answers[it.videoId] = Answer(at = now, isSong = true) }
            save()
            // Stored references to the clip move to its album version.
            album?.let { LibraryStore.replaceSong(video.videoId, it) }
        }
        return album
    }

    private fun save() {
        // For example, with 5,003 entries the 3 with the smallest `at` are removed before writing.
        if (answers.size > MAX) {
            answers.entries.sortedBy { it.value.at }
                .take(answers.size - MAX)
                .forEach { answers.remove(it.key) }
        }
        val f = file ?: return
        // toMap takes a snapshot of the concurrent map for encoding. A failed write is only
        // logged, and the answers stay in memory.
        runCatching { f.writeSealedText(json.encodeToString(answers.toMap())) }
            .onFailure { DebugLog.w(TAG, "couldn't save", it) }
    }
}
