package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** One lyrics source, with its per-source on/off switch. */
@Serializable
public data class LyricsSourceEntry(
    public val source: LyricsSource,
    public val enabled: Boolean = true,
)
