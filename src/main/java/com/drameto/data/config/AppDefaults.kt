/*
 * Built-in configuration defaults: fixed timeout and retry values, six enabled sections with blank
 * titles, and no banners or playlists.
 */
package com.drameto.data.config

object AppDefaults {

    const val timeoutMs = 8000L
    const val retries = 2

    private val sections: List<RemoteSection> = listOf(
        "speed-dial",
        "quick-picks",
        "mixes",
        "spotify-mixes",
        "featured-playlists",
        "recommendations",
    ).map { RemoteSection(id = it) }

    fun getSections(): List<RemoteSection> = sections

    fun getBanners(): List<RemoteBanner> = emptyList()

    fun getPlaylists(): List<RemotePlaylist> = emptyList()

    /**
     * An unknown id or a blank title returns the fallback; every default title is blank, so
     * title("mixes", "Mixes") gives "Mixes".
     */
    fun title(id: String, fallback: String): String =
        sections.find { it.id == id }?.title?.ifBlank { fallback } ?: fallback
}
