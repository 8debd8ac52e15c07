/*
 * Holds the app's interface preferences (layout, player, lyrics, seekbar, cover, motion and
 * remote-control options) as one immutable record that kotlinx.serialization can encode and
 * decode. Every setting is a constructor property with a default, so building the class with no
 * arguments yields the stock configuration. When decoding, a missing key falls back to that
 * default, so a new setting with a default still lets older stored data decode. Values are fixed
 * at construction, and since every property is private, they can only be read from inside the
 * class.
 */
package com.drameto.data.settings

import com.drameto.data.model.ShelfItem
import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates this class's serializer, and each constructor parameter's
 * name is its serial key. Renaming a parameter therefore stops previously stored values from
 * mapping to it, while reordering parameters does not matter for keyed formats such as JSON.
 * Enum-typed settings are written by constant name, so renaming a constant breaks stored values
 * that use it. Because this is a plain class rather than a data class, it has no copy(), and
 * equality is by reference. Changing one setting means constructing a new instance and passing
 * every value that should be kept.
 */
@Serializable
class InterfaceSettings(
    private val playlistGrid: Boolean = false,
    private val playlistList: Boolean = false,
    private val pinnedPlaylists: List<String> = emptyList(),
    private val pinnedSpeedDial: List<ShelfItem> = emptyList(),
    private val unpinnedLibrary: Set<String> = emptySet(),
    private val bigMiniVideo: Boolean = true,
    private val videoQuality: Int = 0,
    private val videoPip: Boolean = false,
    private val remotePointerSpeed: Float = 1.0f,
    private val remoteNaturalScroll: Boolean = true,
    private val remoteTapToClick: Boolean = true,
    private val remoteStartOnTrackpad: Boolean = true,
    private val remoteVolumeKeys: Boolean = true,
    private val liteMode: Boolean = false,
    private val liteChecked: Boolean = false,
    private val reduceAnimation: Boolean = false,

    private val openingAnimation: Boolean = true, private val reduceBlur: Boolean = false,

    private val fullScreenCover: Boolean = false,

    private val fullScreenListCover: Boolean = false,
    /** Corner radius, dp. 0 = square, larger = rounder. */
    private val coverCornerDp: Int = 28,
    /** Tint the full player's background with the cover's colour. */
    private val coverColorBackground: Boolean = true,

    private val hideVolumeBar: Boolean = true, private val hideSongStatus: Boolean = false,
    private val hideOutputDevice: Boolean = false,
    private val commentsButton: Boolean = true,
    private val lyricsPreview: Boolean = true,

    private val syncedLyrics: Boolean = true,
    private val blurLyrics: Boolean = true,
    private val lyricsFocus: Boolean = true,

    private val miniPlayerTint: Boolean = true, private val artistPageTint: Boolean = true,
    /** The artist header's overlay strength. */
    private val artistShade: ArtistShade = ArtistShade.LIGHT,

    private val listBackground: ListBackground = ListBackground.AMBIENT,
    private val statsForNerds: Boolean = false,
    private val recentsAsGrid: Boolean = false,

    private val speedDial: Boolean = true,
    private val homeStreaks: Boolean = true,

    private val liquidGlass: Boolean = true,

    private val wavySeekbar: Boolean = false,
    private val seekbarThickness: SeekbarThickness = SeekbarThickness.REGULAR,
    private val seekbarThumb: SeekbarThumb = SeekbarThumb.DOT,
    private val seekbarColor: SeekbarColor = SeekbarColor.PLAIN,

    private val seekbarTime: SeekbarTime = SeekbarTime.LEFT, private val signalPathStyle: SignalPathStyle = SignalPathStyle.DETAILS,
    private val seekbarMarks: Boolean = true,
    private val skipToChorus: Boolean = false,
    private val sourcePill: Boolean = false,

    private val coverGlow: Boolean = true, private val doubleTapSeek: Boolean = true,
    private val lyricScrubPreview: Boolean = true,
    private val albumCovers: Boolean = true,
    private val animatedCovers: Boolean = true,
    private val episodePreviews: Boolean = true,
    private val artistSignatures: Boolean = true,

    private val signatureApi: String = "https://artistsignature.example",
    private val motionQuality: MotionQuality = MotionQuality.MEDIUM,

    private val animatedCoversWifiOnly: Boolean = true,
    /** Spotify Canvas loops. */
    private val spotifyCanvas: Boolean = true,
    private val canvasLook: CanvasLook = CanvasLook.TINT,
    private val spotifySaveLikes: Boolean = true,

    private val spotifyMixes: Boolean = true,
    private val lyricsAnimation: LyricsAnimation = LyricsAnimation.FLUID,
    private val lyricsTextScale: Float = 1.0f,
    private val playerStyle: PlayerStyle = PlayerStyle.CLASSIC,
    private val dockMotion: DockMotion = DockMotion.MINIMIZE,
    private val controlStyle: ControlStyle = ControlStyle.ORBIT,
    private val movingCover: Boolean = true,
    private val homeMovingCovers: Boolean = true,
    private val hapticStrength: Float = 0.6f,
    private val checkForUpdates: Boolean = true,
    private val glassStyle: GlassStyle = GlassStyle.LIQUID,
    private val choiceMenus: ChoiceMenuStyle = ChoiceMenuStyle.SCREEN,
    private val frostedTopEdge: Boolean = true,
    private val dockLens: DockLens = DockLens.STRETCH,

private val pageTransition: PageTransition = PageTransition.SLIDE,
    /** Lyrics text alignment. */
    private val lyricsAlign: LyricsAlign = LyricsAlign.LEFT,
    private val lyricsGlow: Boolean = false,
    private val highRefreshRate: Boolean = true,
    /** The render-cost / battery knob. */
    private val performanceProfile: PerformanceProfile = PerformanceProfile.PERFORMANCE,
    /** Paint a cover once and stop re-sampling it. */
    private val stillBackdrops: Boolean = false,
    /** 0 = automatic; otherwise the refresh rate to force. */
    private val refreshRateHz: Int = 0,
    /** How the full-player motion responds. */
    private val playerMotion: PlayerMotion = PlayerMotion.SPRING,
    /** How a cover change plays out. */
    private val coverChange: CoverChange = CoverChange.FADE,
    /** Where a first launch stands. */
    private val welcome: WelcomeState = WelcomeState.UNDECIDED,
    private val wideLayout: Boolean = true,

    private val separateExplore: Boolean = true,
    private val sidePlayer: Boolean = true,
    private val wrappedMusic: Boolean = true,

)
