package com.drameto.data.settings

import kotlinx.serialization.Serializable

/**
 * Playback / audio-engine preferences: the toggles, modes and values the playback engine reads.
 */
@Serializable
data class PlaybackSettings(
    /** Master switch for Sleep-Timer wind-down (fade-then-stop). Default ON. */
    val sleepWindDown: Boolean = true,

    // -- Connectivity / casting ----------------------------------------------
    /** Klang Connect — casting to/from other Klang apps. */
    val klangConnect: Boolean = true,
    /** Audio quality when on Wi-Fi (unmetered). */
    val wifiQuality: AudioQuality = AudioQuality.MAX,
    /** Audio quality on mobile data (metered). */
    val mobileQuality: AudioQuality = AudioQuality.MAX,

    // -- Output / loudness ---------------------------------------------------
    /** Output the float audio chain when the output device supports it. Default ON. */
    val floatOutput: Boolean = true,
    /** Prefer a connected USB DAC as the output. Default ON. */
    val preferUsbDac: Boolean = true,
    /** Apply loudness normalization. */
    val loudnessNormalization: Boolean = true,
    /** Also normalize loudness while playing on the device speaker. Default OFF. */
    val normalizeOnSpeaker: Boolean = false,
    /** Target volume level. */
    val volumeLevel: VolumeLevel = VolumeLevel.LOUD,
    /** Skip silent stretches during playback. */
    val skipSilence: Boolean = false,
    /** Spatial audio processing. */
    val spatialAudio: Boolean = false,
    /** Clarity — a treble/presence lift. */
    val clarity: Boolean = false,

    // -- Recommendations & queue ---------------------------------------------
    /** Auto-extend the queue with recommended songs when it empties. */
    val autoplay: Boolean = true,
    /** Prevent repeats within a session. */
    val noRepeatInSession: Boolean = false,
    /** Play songs only (skip videos) in autoplay/radio selection. */
    val songsOnly: Boolean = true,
    /** The recommender backend. */
    val recommender: Recommender = Recommender.YOUTUBE,
    /** Smart shuffle. */
    val smartShuffle: Boolean = true,
    /** Stop playback when the app's task is removed from recents. */
    val stopOnTaskRemoved: Boolean = true,
    /** Swipe-to-queue: swiping a track row adds it to the queue. */
    val swipeToQueue: Boolean = true,

    // -- Streaming enhancements ----------------------------------------------
    /** Preload upcoming tracks in the background. */
    val preloadUpcoming: Boolean = true,
    /** Stream downloaded tracks while online. Default ON. */
    val streamDownloadsOnline: Boolean = true,
    /** Accept a better stream variant when one is available. Default ON. */
    val qualityUpgrade: Boolean = true,
    /** Play a lossless stream when a source offers one. */
    val losslessStreaming: Boolean = false,
    /** Only play lossless streams on an unmetered connection. */
    val losslessUnmeteredOnly: Boolean = false,
    /** Prefer hi-res variants in lossless streaming mode. */
    val losslessHiRes: Boolean = false,
    /** JioSaavn quality mode. */
    val jioSaavnQuality: Boolean = false,
    /** Qobuz relay URL; empty when unset. */
    val qobuzRelayUrl: String = "",
    /** Crossfade length in seconds. 0 = off. */
    val crossfadeSeconds: Int = 0,
    /** Automix blending between tracks. */
    val automix: Boolean = false,
    /** Automix analysis budget. */
    val automixPerformance: AutomixPerformance = AutomixPerformance.BALANCED,
    /** Bit-perfect output request. */
    val bitPerfectOutput: BitPerfectOutput = BitPerfectOutput.OFF,
    /** System audio effects honored by the player. */
    val systemEffects: Boolean = true,

    // -- Advanced -------------------------------------------------------------
    /** Resume playback automatically when headphones/a device connect. */
    val resumeOnConnect: Boolean = false,
    /** Pause playback when the device volume reaches zero. */
    val pauseAtZeroVolume: Boolean = false,
    /** Skip sponsored segments via SponsorBlock. */
    val sponsorBlock: Boolean = true,
    /** Which SponsorBlock categories the skip logic acts on, by category slug. */
    val sponsorBlockCategories: Set<String> = DEFAULT_SPONSORBLOCK_CATEGORIES,
)
