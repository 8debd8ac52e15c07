/*
 * States of a download entry; the selection counts QUEUED and DOWNLOADING as active.
 */
package com.drameto.data.download

import kotlinx.serialization.Serializable

@Serializable
enum class DownloadState { QUEUED, DOWNLOADING, DONE, FAILED }
