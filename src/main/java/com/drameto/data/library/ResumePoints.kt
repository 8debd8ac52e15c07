/*
 * Keeps a map from video id to resume point in a state flow and mirrors it to a sealed JSON file
 * in app storage. init loads the file once. save, applyFromSync and forget replace the whole map
 * and then call write, which encodes the current map on a background coroutine. Until init sets
 * the file, nothing is persisted. Both save and applyFromSync keep only the 300 entries with the
 * newest updatedAt.
 */
package com.drameto.data.library

import android.content.Context
import com.drameto.data.DebugLog
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Where listening-length videos were left off. Only recordings of at least
 * [LONG_MS] get a mark, and finished items drop off the list instead of
 * staying. The list can be merged with another copy through [applyFromSync].
 */
object ResumePoints {
    private const val TAG = "ResumePoints"

    /** Below this, there is no "where you left off" to honor. */
    const val LONG_MS: Long = 20 * 60_000L

    /** A mark this close to either end is not a resume. */
    private const val EDGE_MS = 30_000L

    /** Keep the newest N. */
    private const val MAX = 300

    @Serializable
    data class Point(
        val positionMs: Long,
        val durationMs: Long,
        val updatedAt: Long,
    ) {
        /** 0..1, share of the duration reached. */
        val fraction: Float
            get() = if (durationMs > 0) {
                (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
            } else {
                // Zero or negative durations end here, so fraction is never NaN.
                0f
            }
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var file: File? = null
    private val lock = Mutex()

    private val _points = MutableStateFlow<Map<String, Point>>(emptyMap())
    val points: StateFlow<Map<String, Point>> = _points.asStateFlow()

    fun init(context: Context) {
        val f = File(context.applicationContext.filesDir, "resume-points.json")
        file = f
        // Any read or decode failure is swallowed and the map stays as it was, so a missing or
        // damaged file leaves the list empty.
        runCatching {
            json.decodeFromString(
                MapSerializer(String.serializer(), Point.serializer()),
                readSealedText(f),
            )
        }.getOrNull()?.let { _points.value = it }
    }

    fun resumeAt(videoId: String): Long? = _points.value[videoId]?.positionMs

    fun save(videoId: String, positionMs: Long, durationMs: Long, now: Long = System.currentTimeMillis()) {
        // Shorter videos are ignored entirely, even if they already have a mark.
        if (durationMs < LONG_MS) return
        val before = _points.value
        // For a 60-minute video (3,600,000 ms), any position from 3,570,000 ms on counts as
        // finished and removes the mark.
        val next = when {
            // Finished: the item leaves the list.
            positionMs >= durationMs - EDGE_MS -> before - videoId
            // Within the first 30 s nothing changes, so an existing mark is kept rather than
            // replaced.
            positionMs < EDGE_MS -> return
            else -> {
                val updated = before + (videoId to Point(positionMs, durationMs, now))
                // Sorting newest first and taking 300 drops the oldest entries once the cap is
                // passed.
                updated.entries
                    .sortedByDescending { it.value.updatedAt }
                    .take(MAX)
                    .associate { it.key to it.value }
            }
        }
        // Skips the disk write when nothing changed, such as finishing a video that had no mark.
        if (next == before) return
        _points.value = next
        write()
    }

    /** Upserts and deletes from a sync pass. */
    fun applyFromSync(upserts: Map<String, Point>, deletes: Set<String>) {
        // Deletes are applied before upserts, so an id present in both is kept with its upserted
        // point.
        val merged = (_points.value - deletes) + upserts
        _points.value = merged.entries
            .sortedByDescending { it.value.updatedAt }
            .take(MAX)
            .associate { it.key to it.value }
        // This write happens even when the merge changed nothing.
        write()
    }

    /** Tests only: the store is a process object, so without this one test's
     *  data bleeds into the next one that reads [points]. */
    internal fun resetForTest() {
        // The file on disk is left untouched.
        _points.value = emptyMap()
    }

    /** Explicit removal. */
    fun forget(videoId: String) {
        if (!_points.value.containsKey(videoId)) return
        _points.value = _points.value - videoId
        write()
    }

    private fun write() {
        val f = file ?: return
        scope.launch {
            // The mutex keeps writes from overlapping. Each write reads _points.value when it
            // runs, so the last one to run stores the newest map.
            lock.withLock {
                runCatching {
                    writeSealedText(
                        f,
                        json.encodeToString(
                            MapSerializer(String.serializer(), Point.serializer()),
                            _points.value,
                        ),
                    )
                }.onFailure { DebugLog.w(TAG, "couldn't save", it) }
            }
        }
    }
}
