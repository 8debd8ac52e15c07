/*
 * Lists every lyrics source, each with a short label and a one-line summary of what it offers. The
 * declaration order decides where unlisted sources fall in LyricsSettings.ordered.
 * kotlinx.serialization stores each constant by its name, so renaming a constant stops saved
 * settings that use the old name from decoding.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/**
 * A place lyrics can be pulled from.
 */
@Serializable
enum class LyricsSource(val label: String, val summary: String) {
    /**
     * Declared first along with PAXSENIX; both are placed ahead of the user's list when the user
     * did not list them.
     */
    LRC_RED(
        label = "lrc.red",
        summary = "Word-by-word lyrics filed by recording, as BitChord uses them first",
    ),
    PAXSENIX(
        label = "Paxsenix",
        summary = "Apple Music's word-by-word lyrics, with duets and backing vocals",
    ),
    /**
     * Unlisted sources from this one on go behind the user's list, in this order.
     */
    LRCLIB(
        label = "LRCLIB",
        summary = "Community lyrics, line by line and sometimes word by word",
    ),
    LYRICSPLUS(
        label = "LyricsPlus",
        summary = "Word-by-word lyrics from the servers behind YouLyPlus, as Echo Music uses them",
    ),
    BETTERLYRICS(
        label = "Better Lyrics",
        summary = "Word-by-word lyrics from Better Lyrics, for songs its listeners have already looked up",
    ),
    SIMPMUSIC(
        label = "SimpMusic",
        summary = "Community lyrics for YouTube songs, line by line and word by word",
    ),
    KUGOU(
        label = "KuGou",
        summary = "Line-synced lyrics from KuGou's large catalogue, strong on Asian music",
    ),
    NETEASE(
        label = "NetEase",
        summary = "Line-synced lyrics from NetEase Cloud Music, a large catalogue of every kind of music",
    ),
    UNISON(
        label = "Unison",
        summary = "Better Lyrics' community lyrics, written and timed by its users, often word by word",
    ),
    YOUTUBE_CAPTIONS(
        label = "YouTube captions",
        summary = "A music video's own hand-made subtitles, timed line by line to the video",
    ),
    /**
     * A constant appended after this one lands last in ordered until the user places it.
     */
    YOUTUBE_MUSIC(
        label = "YouTube Music",
        summary = "YouTube Music's own lyrics, as plain text",
    ),
}
