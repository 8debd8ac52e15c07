/*
 * Builds one Mirror over several sources by giving each source's keys its own prefix, optionally
 * through a Throttle. snapshot reads every source fresh on each call. apply seeds the throttle
 * first, then gives each source only its own keys with the prefix removed. The throttle's dueAt is
 * attached to the mirror.
 */
package com.drameto.data.accountsync

import com.drameto.data.sync.Mirror
import com.drameto.data.sync.MirrorBaseline
import com.drameto.data.audiobooks.Audiobooks
import com.drameto.data.library.ResumePoints
import com.drameto.data.podcasts.PodcastShow
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.radio.Radio
import com.drameto.playback.QueueStore
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * One mirror that carries several sources.
 *
 * The snapshot is the union of every source's items, keyed `"<prefix>:<key>"`,
 * and apply routes each prefixed key to the source owning that prefix.
 */
internal fun prefixedMirror(
    name: String,
    baseline: MirrorBaseline,
    sources: List<SavedSource>,
    throttle: Throttle? = null,
): Mirror {
    fun fresh(): Map<String, JsonElement> =
        sources.flatMap { src -> src.snapshot().map { (k, v) -> "${src.prefix}:$k" to v } }.toMap()

    fun snapshot(): Map<String, JsonElement> {
        // With a throttle, its view of the fresh snapshot is used when it has one.
        return throttle?.view(fresh())?.mapNotNull { (k, v) -> v?.let { k to it } }?.toMap() ?: fresh()
    }
    return Mirror(
        name, baseline,
        snapshot = ::snapshot,
        apply = { upserts, deletes ->
            // Seed the throttle from the merged state before any source writes.
            throttle?.seed(upserts, deletes)
            sources.forEach { src ->
                val p = "${src.prefix}:"
                // The colon in p stops prefix "f" from matching keys such as "fo:x" that belong to
                // a source prefixed "fo".
                val ups = upserts.filterKeys { it.startsWith(p) }.mapKeys { it.key.removePrefix(p) }
                val dels = deletes.filter { it.startsWith(p) }.map { it.removePrefix(p) }.toHashSet()
                if (ups.isNotEmpty() || dels.isNotEmpty()) src.apply(ups, dels)
            }
        },
    ).also { m -> throttle?.let { m.dueAt = it::dueAt } }
}

/**
 * The follow and progress stores that sync through the account and have no mirror of their own:
 * radio favourites and podcast follows and saved episodes (extra "saved" sources), listening
 * progress (resume points, audiobooks and podcast episodes,
 * throttled so a playing item doesn't ship every few seconds) and the saved queue.
 */
object FollowsAndProgress {
    private val json = Json { ignoreUnknownKeys = true }
    /** Progress changes of one item ship at most this often, unless it was just finished. */
    private const val PROGRESS_EVERY_MS = 60_000L

    /** Radio favourites by station uuid, as a source of the "saved" mirror. */
    fun radio(): SavedSource = SavedSource(
        prefix = "radio",
        snapshot = {
            Radio.favourites.value.associate { it.uuid to json.encodeToJsonElement(Radio.Station.serializer(), it) }
        },
        apply = { upserts, deletes ->
            upserts.values.forEach { Radio.setFavourite(json.decodeFromJsonElement(Radio.Station.serializer(), it), true) }
            Radio.favourites.value.filter { it.uuid in deletes }.forEach { Radio.setFavourite(it, false) }
        },
    )

    /** Followed podcast shows by browse id and Your Episodes' saved episodes by video id, as
     *  sources of the "saved" mirror. */
    fun podcasts(): List<SavedSource> = listOf(
        SavedSource(
            "show",
            { Podcasts.subscriptions.value.associate { it.browseId to json.encodeToJsonElement(PodcastShow.serializer(), it) } },
            { ups, dels -> Podcasts.applyFollowsFromSync(ups.mapValues { json.decodeFromJsonElement(PodcastShow.serializer(), it.value) }, dels) },
        ),
        SavedSource(
            "episode",
            { Podcasts.saved.value.associate { it.episode.videoId to json.encodeToJsonElement(Podcasts.SavedEpisode.serializer(), it) } },
            { ups, dels -> Podcasts.applySavedFromSync(ups.mapValues { json.decodeFromJsonElement(Podcasts.SavedEpisode.serializer(), it.value) }, dels) },
        ),
    )

    /** The progress mirror and the queue mirror, with baselines in [dir]. */
    fun create(dir: File): List<Mirror> = listOf(
        prefixedMirror(
            "progress",
            MirrorBaseline(File(dir, "progress.json")),
            listOf(
                SavedSource(
                    "resume",
                    { ResumePoints.points.value.mapValues { json.encodeToJsonElement(ResumePoints.Point.serializer(), it.value) } },
                    { ups, dels -> ResumePoints.applyFromSync(ups.mapValues { json.decodeFromJsonElement(ResumePoints.Point.serializer(), it.value) }, dels) },
                ),
                SavedSource(
                    "book",
                    { Audiobooks.progress.value.mapValues { json.encodeToJsonElement(Audiobooks.Progress.serializer(), it.value) } },
                    { ups, dels -> Audiobooks.applyFromSync(ups.mapValues { json.decodeFromJsonElement(Audiobooks.Progress.serializer(), it.value) }, dels) },
                ),
                SavedSource(
                    "episode",
                    { Podcasts.progress.value.mapValues { json.encodeToJsonElement(Podcasts.Progress.serializer(), it.value) } },
                    { ups, dels -> Podcasts.applyProgressFromSync(ups.mapValues { json.decodeFromJsonElement(Podcasts.Progress.serializer(), it.value) }, dels) },
                ),
            ),
            Throttle(System::currentTimeMillis, PROGRESS_EVERY_MS),
        ),
        Mirror(
            "queue",
            MirrorBaseline(File(dir, "queue.json")),
            snapshot = {
                QueueStore.forAccount()?.let { mapOf("queue" to json.encodeToJsonElement(QueueStore.Saved.serializer(), it)) }
                    ?: emptyMap()
            },
            apply = { ups, _ ->
                ups["queue"]?.let { QueueStore.applyFromSync(json.decodeFromJsonElement(QueueStore.Saved.serializer(), it)) }
            },
        ),
    )
}
