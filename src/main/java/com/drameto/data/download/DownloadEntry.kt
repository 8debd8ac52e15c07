/*
 * Holds one song's download record as an immutable serializable value: its state, progress, stored
 * files, size, error, audio details and quality preferences.
 */
package com.drameto.data.download

import com.drameto.data.library.SongRef
import kotlinx.serialization.Serializable

/**
 * Only song is required; addedAt defaults to the clock time when the object is built.
 */
@Serializable
data class DownloadEntry(
    val song: SongRef,
    val state: DownloadState = DownloadState.QUEUED,
    val progress: Float = 0f,
    val path: String? = null,
    val artPath: String? = null,
    val bytes: Long = 0L,
    val error: String? = null,
    val loudnessDb: Double? = null,
    val addedAt: Long = System.currentTimeMillis(),
    val workId: String? = null,
    val source: String? = null,
    val bits: Int? = null,
    val sampleRate: Int? = null,
    val exportUri: String? = null,
    val preferLossless: Boolean = false,
    val preferredRenditionKey: String? = null,
    val smartDownload: Boolean = false,
)
