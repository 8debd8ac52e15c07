package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** Library & download behavior. */
@Serializable
data class LibrarySettings(
    /** Picked local-files folder. */
    val localFolder: String? = null,
    val filterNonMusic: Boolean = true,
    val songCacheMb: Int = 96,
    val downloadQuality: AudioQuality = AudioQuality.MAX,
    /** Only download while on Wi-Fi. */
    val downloadWifiOnly: Boolean = true,
    /** Smart cache: tracks auto-saved locally. */
    val smartDownloads: Boolean = false,
    val smartDownloadLimit: Int = 250,
    /** Minimum battery % for smart downloads. */
    val smartDownloadMinBattery: Int = 25,
    val smartDownloadMixes: Boolean = true,
    /** Export finished downloads. */
    val exportDownloads: Boolean = false,
    /** Hide explicit tracks. */
    val hideExplicit: Boolean = false,
    /** Alerts about new releases. */
    val releaseAlerts: Boolean = true,
)
