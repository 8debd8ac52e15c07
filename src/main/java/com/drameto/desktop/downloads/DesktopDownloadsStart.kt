/*
 * Runs one download job once a permit from DesktopDownloads.gate is free: it claims a QUEUED
 * entry, streams the fetched bytes into a ".part" file beside the target, then validates and
 * renames that file into place. Every stage is written back to the job's entry through
 * DesktopDownloads.update, keyed by id, so progress, completion details and errors all end up on
 * the entry. A cancelled job deletes its partial file and rethrows, so the coroutine still ends as
 * cancelled.
 */
package com.drameto.desktop.downloads

import com.drameto.data.download.DownloadState
import com.drameto.data.library.SongRef
import com.drameto.data.settings.AppSettings
import com.drameto.data.storage.SealedOutputStream
import com.drameto.desktop.DesktopPrefs

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withPermit

/**
 * Waits for a download slot, then streams the song to disk and records the
 * outcome on its entry.
 */
internal suspend fun CoroutineScope.startDownload(id: String, ref: SongRef) = DesktopDownloads.gate.withPermit {
    // Only a job that is still queued gets downloaded.
    val entry = DesktopDownloads._entries.value[id] ?: return@withPermit
    if (entry.state != DownloadState.QUEUED) return@withPermit

    // Switching to DOWNLOADING while the permit is held means a second call for the same id will
    // find a non-QUEUED entry and return.
    DesktopDownloads.update(id) {
        it.copy(state = DownloadState.DOWNLOADING, progress = 0f)
    }

    val dir = DesktopPrefs.downloadLocation.value
    dir.mkdirs()
    var part: File? = null // partial download, removed if we don't finish
    try {
        val got = DesktopDownloads.fetcher(ref.toSong(), AppSettings.library.value.downloadQuality)
        val out = DesktopDownloads.inside(dir, "$id.${got.ext}")
        val partial = DesktopDownloads.inside(dir, "${out.name}.part")
        part = partial

        // Holds the last fraction that was published, so progress updates are compared against it.
        var shown = 0f
        got.bytes.use { input ->
            SealedOutputStream(partial).buffered().use { output ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    // Stops here once the job is cancelled.
                    ensureActive()
                    val n = input.read(buf)
                    if (n < 0) break
                    output.write(buf, 0, n)
                    done += n
                    val total = got.length
                    // With a known length of 10,000,000 bytes, after 204,800 bytes p is about
                    // 0.02, which is enough for one update.
                    val p = if (total != null && total > 0) {
                        (done.toFloat() / total).coerceAtMost(1f)
                    } else {
                        // With no length, or a length of zero, p stays at 0, so no progress
                        // updates are sent until the DONE update sets it to 1.
                        0f
                    }
                    // Only report progress in steps of at least 2%.
                    if (p - shown >= 0.02f) {
                        shown = p
                        DesktopDownloads.update(id) { it.copy(progress = p) }
                    }
                }
            }
        }
        // Catches a cancellation that arrives after the last read, before the file is validated
        // and renamed.
        ensureActive()

        // Validate the partial file before it replaces the target.
        DesktopDownloads.validate(partial, got)
        // Removes any older file at the target path first, so it does not stand in the way of the
        // rename.
        out.delete()
        if (!partial.renameTo(out)) throw IOException("Couldn't save the file")

        // The cover is a convenience; the track is what matters.
        val art = ref.thumbnailUrl?.let { url ->
            runCatching { DesktopDownloads.fetchArt(url, DesktopDownloads.inside(dir, "$id.jpg")) }.getOrNull()
        }

        // Show the bitrate only when there is no bit depth.
        val source = if (got.kbps != null && got.bits == null) "${got.codec} ${got.kbps}" else got.codec

        DesktopDownloads.update(id) {
            it.copy(
                state = DownloadState.DONE,
                progress = 1f,
                path = out.absolutePath,
                artPath = art?.absolutePath,
                bytes = out.length(),
                source = source,
                bitDepth = got.bits,
                sampleRateHz = got.rateHz,
            )
        }
    } catch (e: CancellationException) {
        // This catch sits before the Throwable one, so a cancelled job is never recorded as
        // FAILED.
        part?.delete()
        throw e
    } catch (t: Throwable) {
        part?.delete()
        // A null or blank exception message falls back to the generic text.
        DesktopDownloads.update(id) {
            it.copy(
                state = DownloadState.FAILED,
                progress = 0f,
                error = t.message?.takeIf { m -> m.isNotBlank() } ?: "Couldn't download it",
            )
        }
    }
}
