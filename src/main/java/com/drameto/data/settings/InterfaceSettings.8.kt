/*
 * Holds the app's interface preferences as one immutable value, covering layout, player, seekbar,
 * lyrics, cover, remote-control, glass and performance choices. Every property has a default, so a
 * no-argument constructor gives a complete baseline. kotlinx.serialization treats any property
 * with a default as optional, so decoding input that lacks a key falls back to that default rather
 * than failing. Changes are made by building a new instance, usually with the generated copy, and
 * the data class equality compares every field, including list and set contents.
 */
package com.drameto.data.settings

import com.drameto.data.model.ShelfItem
import kotlinx.serialization.Serializable

/**
 * The serializer is generated from this constructor, so each property's name is also its
 * serialized key. Renaming a property means data stored under the old key no longer maps to it and
 * decodes to the default instead. Enum-typed settings default to the first declared constant
 * through values().first(), so reordering an enum's constants silently changes the default for
 * anyone without a stored value. Numeric defaults are either neutral multipliers or zero:
 * remotePointerSpeed, lyricsTextScale and hapticStrength start at 1.0f, while videoQuality,
 * coverCornerDp and refreshRateHz start at 0. ShelfItem, like every enum used here, must itself be
 * serializable for the generated serializer to compile.
 */
@Serializable
data class InterfaceSettings(
    val playlistGrid: Boolean = false,
    val playlistList: Boolean = false,
    val pinnedPlaylists: List<String> = emptyList(),
    val pinnedSpeedDial: List<ShelfItem> = emptyList(),
    val unpinnedLibrary: Set<String> = emptySet(),
    val bigMiniVideo: Boolean = false,
    val videoQuality: Int = 0,
    val videoPip: Boolean = false,
    val remotePointerSpeed: Float = 1.0f,
    val remoteNaturalScroll: Boolean = false,
    val remoteTapToClick: Boolean = false,
    val remoteStartOnTrackpad: Boolean = false,
    val remoteVolumeKeys: Boolean = false,
    val liteMode: Boolean = false,
    val liteChecked: Boolean = false,
    val reduceAnimation: Boolean = false,
    val openingAnimation: Boolean = false,
    val reduceBlur: Boolean = false,
    val fullScreenCover: Boolean = false,
    val fullScreenListCover: Boolean = false,
    val coverCornerDp: Int = 0,
    val coverColorBackground: Boolean = false,
    val hideVolumeBar: Boolean = false,
    val hideSongStatus: Boolean = false,
    val hideOutputDevice: Boolean = false,
    val commentsButton: Boolean = false,
    val lyricsPreview: Boolean = false,
    val syncedLyrics: Boolean = false,
    val blurLyrics: Boolean = false,
    val lyricsFocus: Boolean = false,
    val miniPlayerTint: Boolean = false,
    val artistPageTint: Boolean = false,
    val artistShade: ArtistShade = ArtistShade.values().first(),
    val listBackground: ListBackground = ListBackground.values().first(),
    val statsForNerds: Boolean = false,
    val recentsAsGrid: Boolean = false,
    val speedDial: Boolean = false,
    val homeStreaks: Boolean = false,
    val liquidGlass: Boolean = false,
    val wavySeekbar: Boolean = false,
    val seekbarThickness: SeekbarThickness = SeekbarThickness.values().first(),
    val seekbarThumb: SeekbarThumb = SeekbarThumb.values().first(),
    val seekbarColor: SeekbarColor = SeekbarColor.values().first(),
    val seekbarTime: SeekbarTime = SeekbarTime.values().first(),
    val signalPathStyle: SignalPathStyle = SignalPathStyle.values().first(),
    val seekbarMarks: Boolean = false,
    val skipToChorus: Boolean = false,
    val sourcePill: Boolean = false,
    val coverGlow: Boolean = false,
    val doubleTapSeek: Boolean = false,
    val lyricScrubPreview: Boolean = false,
    val albumCovers: Boolean = false,
    val animatedCovers: Boolean = false,
    val episodePreviews: Boolean = false,
    val artistSignatures: Boolean = false,
    val signatureApi: String = "",
    val motionQuality: MotionQuality = MotionQuality.values().first(),
    val animatedCoversWifiOnly: Boolean = false,
    val spotifyCanvas: Boolean = false,
    val canvasLook: CanvasLook = CanvasLook.values().first(),
    val spotifySaveLikes: Boolean = false,
    val spotifyMixes: Boolean = false,
    val lyricsAnimation: LyricsAnimation = LyricsAnimation.values().first(),
    val lyricsTextScale: Float = 1.0f,
    val playerStyle: PlayerStyle = PlayerStyle.values().first(),
    val dockMotion: DockMotion = DockMotion.values().first(),
    val controlStyle: ControlStyle = ControlStyle.values().first(),
    val movingCover: Boolean = false,
    val homeMovingCovers: Boolean = false,
    val hapticStrength: Float = 1.0f,
    val checkForUpdates: Boolean = false,
    val glassStyle: GlassStyle = GlassStyle.values().first(),
    val choiceMenus: ChoiceMenuStyle = ChoiceMenuStyle.values().first(),
    val frostedTopEdge: Boolean = false,
    val dockLens: DockLens = DockLens.values().first(),
    val pageTransition: PageTransition = PageTransition.values().first(),
    val lyricsAlign: LyricsAlign = LyricsAlign.values().first(),
    val lyricsGlow: Boolean = false,
    val highRefreshRate: Boolean = false,
    val performanceProfile: PerformanceProfile = PerformanceProfile.values().first(),
    val stillBackdrops: Boolean = false,
    val refreshRateHz: Int = 0,
    val playerMotion: PlayerMotion = PlayerMotion.values().first(),
    val coverChange: CoverChange = CoverChange.values().first(),
    val welcome: WelcomeState = WelcomeState.values().first(),
    val wideLayout: Boolean = false,
    val separateExplore: Boolean = false,
    val sidePlayer: Boolean = false,
    val wrappedMusic: Boolean = false
)
