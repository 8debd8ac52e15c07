/*
 * Sends this device's plays to the account and takes in the plays of the other devices. Plays
 * still to be sent are read from the PlayLog; capture records each one (keyed by song and play
 * time) and keeps it in an in-flight file until the engine has sent it. settle then marks the sent
 * plays as synced in the log. Plays from elsewhere go into the log as they arrive. clearMirror
 * carries "history cleared before" between devices.
 */
package com.drameto.data.accountsync

import com.drameto.data.history.PlayRecord
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import com.drameto.data.sync.Envelope
import com.drameto.data.sync.MergeKind
import com.drameto.data.sync.Mirror
import com.drameto.data.sync.MirrorBaseline
import com.drameto.data.sync.SyncAdapter
import com.drameto.data.sync.SyncRecorder
import java.io.File
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** The "plays" collection (append-only). */
class PlaysSync(
    private val log: PlayLog,
    private val now: () -> Long,
    private val inFlight: File,
    private val deviceId: () -> String,
) : SyncAdapter {
    override val name = NAME
    override val kind = MergeKind.APPEND

    @Volatile private var recorder: SyncRecorder? = null

    // Item id → "<videoId>\n<playedAt>" of each play recorded but not yet known to be sent.
    private val pending: MutableMap<String, String> = load()

    override fun attach(recorder: SyncRecorder?) { this.recorder = recorder }

    /** Records every play the log still has to send; returns how many were newly recorded. */
    @Synchronized
    fun capture(): Int {
        val r = recorder ?: return 0
        var added = 0
        for (play in log.unsynced(now())) {
            val key = "${play.videoId}\n${play.playedAt}"
            val id = r.itemId(name, key)
            if (id in pending) continue
            try {
                r.record(name, id, json.encodeToJsonElement(PlayRecord.serializer(), play.copy(synced = false)))
            } catch (e: IllegalArgumentException) {
                continue
            }
            pending[id] = key
            added++
        }
        if (added > 0) {
            save()
            r.changed()
        }
        return added
    }

    /** After a sync: every in-flight play not in [stillQueued] was sent, so the log marks it synced. */
    @Synchronized
    fun settle(stillQueued: Set<String>) {
        val sent = pending.filterKeys { it !in stillQueued }
        if (sent.isEmpty()) return
        log.markSynced(sent.values.map(::keyOf).toSet(), deviceId())
        sent.keys.forEach(pending::remove)
        save()
    }

    /** The session died with [ids] still queued: they were never sent, so the next capture records them again. */
    @Synchronized
    fun keepUnsent(ids: Set<String>) {
        val unsent = pending.filterKeys { it in ids }
        if (unsent.isEmpty()) return
        log.unmarkSynced(unsent.values.map(::keyOf).toSet())
        unsent.keys.forEach(pending::remove)
        save()
    }

    /** Queues every existing play still to be sent; returns how many are waiting. */
    @Synchronized
    fun exportExisting(): Int {
        capture()
        return pending.size
    }

    override fun applyRemote(items: List<Pair<String, Envelope>>) {
        val plays = items.mapNotNull { (_, env) ->
            if (env.deleted) return@mapNotNull null
            runCatching { json.decodeFromJsonElement(PlayRecord.serializer(), env.body) }.getOrNull()?.copy(synced = true)
        }
        if (plays.isNotEmpty()) log.addFromSync(plays)
    }

    private fun keyOf(key: String): Pair<String, Long> =
        key.substringBeforeLast('\n') to key.substringAfterLast('\n').toLong()

    private fun load(): MutableMap<String, String> =
        runCatching { json.decodeFromString(MAP, readSealedText(inFlight)).toMutableMap() }.getOrNull() ?: mutableMapOf()

    private fun save() {
        inFlight.parentFile?.mkdirs()
        writeSealedText(inFlight, json.encodeToString(MAP, pending))
    }

    companion object {
        const val NAME = "plays"
        private val json = Json { ignoreUnknownKeys = true }
        private val MAP = MapSerializer(String.serializer(), String.serializer())

        /** The "playsclear" mirror: when history was last cleared, applied with [PlayLog.applyClear]. */
        fun clearMirror(log: PlayLog, baseline: MirrorBaseline): Mirror = Mirror(
            "playsclear", baseline,
            snapshot = {
                if (log.clearedBefore > 0) mapOf("before" to JsonPrimitive(log.clearedBefore)) else emptyMap()
            },
            apply = { ups, _ -> ups["before"]?.jsonPrimitive?.longOrNull?.let(log::applyClear) },
        )
    }
}
