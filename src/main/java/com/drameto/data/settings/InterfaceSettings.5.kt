/*
 * Holds the user's interface preferences as one immutable, serializable value, covering library
 * layout, player and seekbar looks, lyrics, remote control, artwork, glass effects and display
 * options. Properties with defaults can be left out when constructing or decoding. Those without
 * one, such as bigMiniVideo, videoQuality, glassStyle, dockLens and lyricsGlow, must always be
 * given, and decoding input that lacks one of them fails. Since every property is a val, a change
 * means building a new instance, for example with the generated copy. Equality and hashing are
 * written out by hand, so a new constructor property must be added to both equals and hashCode. If
 * it is left out of equals, two settings that differ only in it compare equal.
 */
package com.drameto.data.settings

import com.drameto.data.model.ShelfItem
import kotlinx.serialization.Serializable

/**
 * Interface settings; value equality and hashing cover every property.
 */
@Serializable
data class InterfaceSettings(
    val playlistGrid: Boolean = true,    // Library playlists open as a grid; off = a list
    val playlistList: Boolean = true,    // Inside a playlist, show a tracklist (off = image grid) — default on
    val pinnedPlaylists: List<String> = emptyList(), // Playlist IDs pinned in the library, in order
    val pinnedSpeedDial: List<ShelfItem> = emptyList(), // Shelf items pinned to the floating Explore speed dial, in order
    val unpinnedLibrary: Set<String> = emptySet(),    // List-view library items lifted out of Pinned (kept in All Library)
    val bigMiniVideo: Boolean,
    val videoQuality: Int,
    val videoPip: Boolean,
    val remotePointerSpeed: Float,
    val remoteNaturalScroll: Boolean,
    val remoteTapToClick: Boolean,
    val remoteStartOnTrackpad: Boolean,
    val remoteVolumeKeys: Boolean,
    val liteMode: Boolean,
    val liteChecked: Boolean,
    val reduceAnimation: Boolean,
    val openingAnimation: Boolean,
    val reduceBlur: Boolean,
    val fullScreenCover: Boolean,
    val fullScreenListCover: Boolean,
    val coverCornerDp: Int,
    val coverColorBackground: Boolean,
    val hideVolumeBar: Boolean,
    val hideSongStatus: Boolean,
    val hideOutputDevice: Boolean,
    val commentsButton: Boolean,
    val lyricsPreview: Boolean,
    val syncedLyrics: Boolean,
    val blurLyrics: Boolean,
    val lyricsFocus: Boolean,
    val miniPlayerTint: Boolean = true,   // Tint the mini player to the song's palette (default on)
    val artistPageTint: Boolean = true,   // Tint the artist page to their portrait
    val artistShade: ArtistShade = ArtistShade.Defined,
    val listBackground: ListBackground = ListBackground.AnimatedBlurred, // Queue tracklist background (AnimatedBlurred = the default)
    val statsForNerds: Boolean = false,    // Developer audio readout
    val recentsAsGrid: Boolean = false,   // Recents & recommendations as a grid
    val speedDial: Boolean = true,        // Centered floating Explore shelf (default on)
    val homeStreaks: Boolean = true,      // Recommendations' listening-streak / weekly-top-song cards (default on)
    val liquidGlass: Boolean = false,     // Liquid glass (vibrancy): sticky panels & sheets blur + translucent backdrop while scrolling under them
    val wavySeekbar: Boolean = false,     // Animated wavy seekbar
    val seekbarThickness: SeekbarThickness = SeekbarThickness.Classic,
    val seekbarThumb: SeekbarThumb = SeekbarThumb.Pill,
    val seekbarColor: SeekbarColor = SeekbarColor.Accent,
    val seekbarTime: SeekbarTime = SeekbarTime.Elapsed,   // Seek-bar run-time label sides
    val signalPathStyle: SignalPathStyle = SignalPathStyle.Glass,
    val seekbarMarks: Boolean = true,     // Time-stamp chips on the seekbar as you scrub (default on)
    val skipToChorus: Boolean = false,    // Chorus / outro / intro tap-to-jump chips on the seekbar (opt-in, default off)
    val sourcePill: Boolean = true,       // Source pill (playing-from + queue buttons) on the player
    val coverGlow: Boolean = true,        // Glowing material light sources on the player cover (default on)
    val doubleTapSeek: Boolean = false,   // Double-tap the player art to seek (opt-in, default off)
    val lyricScrubPreview: Boolean = false, // Drag the lyrics → release returns to the current line
    val albumCovers: Boolean = true,      // Show square album covers for music videos
    val animatedCovers: Boolean = false,  // Play animated album covers (default off)
    val episodePreviews: Boolean = false, // Rolling video previews for podcast episodes that have one (default off)
    val artistSignatures: Boolean = true, // Animated artist signatures on music-video thumbnails (default on)
    val signatureApi: String = "",        // Signature data endpoint
    val motionQuality: MotionQuality = MotionQuality.Medium, // Lower it for fewer data/CPU for animated artwork
    val animatedCoversWifiOnly: Boolean = false, // Animated artwork only on Wi-Fi (default off)
    val spotifyCanvas: Boolean = true,
    val canvasLook: CanvasLook = CanvasLook.On,
    val spotifySaveLikes: Boolean = false,
    val spotifyMixes: Boolean = false,
    val lyricsAnimation: LyricsAnimation = LyricsAnimation.None,
    val lyricsTextScale: Float = 1.0f,     // Lyrics text size multiplier
    val playerStyle: PlayerStyle = PlayerStyle.Default,
    val dockMotion: DockMotion = DockMotion.Springy,
    val controlStyle: ControlStyle = ControlStyle.Neutral,
    val movingCover: Boolean = false,
    val homeMovingCovers: Boolean = true, // Moving covers on the home screen
    val hapticStrength: Float = 0.5f,
    val checkForUpdates: Boolean = true,   // Check for app updates
    val glassStyle: GlassStyle,
    val choiceMenus: ChoiceMenuStyle = ChoiceMenuStyle.Liquid,
    val frostedTopEdge: Boolean = false,                        // Progressive blur along the top edge (default off)
    val dockLens: DockLens,
    val pageTransition: PageTransition = PageTransition.Slide,
    val lyricsAlign: LyricsAlign = LyricsAlign.Center,   // Lyrics text alignment
    val lyricsGlow: Boolean,
    val highRefreshRate: Boolean = true,  // Request the display's top refresh rate — default on
    val performanceProfile: PerformanceProfile = PerformanceProfile.Auto,
    val stillBackdrops: Boolean = false,   // Freeze the player backdrop to a still image (default off)
    val refreshRateHz: Int = 0,           // Preferred display refresh rate
    val playerMotion: PlayerMotion = PlayerMotion.Rise,
    val coverChange: CoverChange = CoverChange.Tilt,
    val welcome: WelcomeState = WelcomeState(),
    val wideLayout: Boolean = true,       // Wide (landscape) layout
    val separateExplore: Boolean = true,  // Show the separate global Explore destination in the bottom dock
    val sidePlayer: Boolean = false,      // Landscape player as a pinned side column — default off
    val wrappedMusic: Boolean = false,    // Feed the Wrapped listening recap — opt-in
) {
    // Compares every property in declaration order and stops at the first mismatch. The is check
    // makes null or any other type unequal. The three Float properties remotePointerSpeed,
    // lyricsTextScale and hapticStrength use compareTo instead of ==. That total order treats NaN
    // as equal to itself and 0.0f as different from -0.0f, the same rule the boxed Float hash
    // follows, so equal instances get equal hash codes. pinnedPlaylists and pinnedSpeedDial are
    // Lists, so the same items in another order are unequal. unpinnedLibrary is a Set and ignores
    // order.
    override fun equals(other: Any?) = other is InterfaceSettings &&
        playlistGrid == other.playlistGrid && playlistList == other.playlistList &&
        pinnedPlaylists == other.pinnedPlaylists && pinnedSpeedDial == other.pinnedSpeedDial &&
        unpinnedLibrary == other.unpinnedLibrary && bigMiniVideo == other.bigMiniVideo &&
        videoQuality == other.videoQuality && videoPip == other.videoPip &&
        remotePointerSpeed.compareTo(other.remotePointerSpeed) == 0 && remoteNaturalScroll == other.remoteNaturalScroll &&
        remoteTapToClick == other.remoteTapToClick && remoteStartOnTrackpad == other.remoteStartOnTrackpad &&
        remoteVolumeKeys == other.remoteVolumeKeys && liteMode == other.liteMode && liteChecked == other.liteChecked &&
        reduceAnimation == other.reduceAnimation && openingAnimation == other.openingAnimation &&
        reduceBlur == other.reduceBlur && fullScreenCover == other.fullScreenCover &&
        fullScreenListCover == other.fullScreenListCover &&
        coverCornerDp == other.coverCornerDp && coverColorBackground == other.coverColorBackground &&
        hideVolumeBar == other.hideVolumeBar && hideSongStatus == other.hideSongStatus &&
        hideOutputDevice == other.hideOutputDevice && commentsButton == other.commentsButton && lyricsPreview == other.lyricsPreview &&
        syncedLyrics == other.syncedLyrics && blurLyrics == other.blurLyrics &&
        lyricsFocus == other.lyricsFocus &&
        miniPlayerTint == other.miniPlayerTint && artistPageTint == other.artistPageTint &&
        artistShade == other.artistShade && listBackground == other.listBackground &&
        statsForNerds == other.statsForNerds &&
        recentsAsGrid == other.recentsAsGrid &&
        speedDial == other.speedDial &&
        homeStreaks == other.homeStreaks &&
        liquidGlass == other.liquidGlass &&
        wavySeekbar == other.wavySeekbar &&
        seekbarThickness == other.seekbarThickness &&
        seekbarThumb == other.seekbarThumb &&
        seekbarColor == other.seekbarColor &&
        seekbarTime == other.seekbarTime &&
        signalPathStyle == other.signalPathStyle &&
        seekbarMarks == other.seekbarMarks &&
        skipToChorus == other.skipToChorus &&
        sourcePill == other.sourcePill &&
        coverGlow == other.coverGlow &&
        doubleTapSeek == other.doubleTapSeek &&
        lyricScrubPreview == other.lyricScrubPreview &&
        albumCovers == other.albumCovers && animatedCovers == other.animatedCovers &&
        episodePreviews == other.episodePreviews &&
        artistSignatures == other.artistSignatures && signatureApi == other.signatureApi &&
        motionQuality == other.motionQuality &&
        animatedCoversWifiOnly == other.animatedCoversWifiOnly &&
        spotifyCanvas == other.spotifyCanvas && canvasLook == other.canvasLook &&
        spotifySaveLikes == other.spotifySaveLikes && spotifyMixes == other.spotifyMixes &&
        lyricsAnimation == other.lyricsAnimation && lyricsTextScale.compareTo(other.lyricsTextScale) == 0 &&
        playerStyle == other.playerStyle &&
        dockMotion == other.dockMotion &&
        controlStyle == other.controlStyle &&
        movingCover == other.movingCover &&
        homeMovingCovers == other.homeMovingCovers &&
        hapticStrength.compareTo(other.hapticStrength) == 0 &&
        checkForUpdates == other.checkForUpdates &&
        glassStyle == other.glassStyle &&
        choiceMenus == other.choiceMenus &&
        frostedTopEdge == other.frostedTopEdge &&
        dockLens == other.dockLens &&
        pageTransition == other.pageTransition &&
        lyricsAlign == other.lyricsAlign &&
        lyricsGlow == other.lyricsGlow &&
        highRefreshRate == other.highRefreshRate &&
        performanceProfile == other.performanceProfile &&
        stillBackdrops == other.stillBackdrops &&
        refreshRateHz == other.refreshRateHz &&
        playerMotion == other.playerMotion &&
        coverChange == other.coverChange &&
        welcome == other.welcome &&
        wideLayout == other.wideLayout &&
        separateExplore == other.separateExplore &&
        sidePlayer == other.sidePlayer &&
        wrappedMusic == other.wrappedMusic

    // Boxes all properties into one list and folds it as acc * 31 + hash, starting from 0 and
    // wrapping silently on Int overflow. For example, two values hashing to 1 and 2 give
    // (0*31+1)*31+2 = 33, and swapped they give 2*31+1 = 63, so list order changes the result.
    // Booleans contribute 1231 for true and 1237 for false. Every property here must also be
    // compared in equals. Otherwise two instances equal by equals could hash differently.
    override fun hashCode(): Int =
        listOf(playlistGrid, playlistList, pinnedPlaylists, pinnedSpeedDial, unpinnedLibrary, bigMiniVideo, videoQuality, videoPip, remotePointerSpeed, remoteNaturalScroll, remoteTapToClick, remoteStartOnTrackpad, remoteVolumeKeys, liteMode, liteChecked, reduceAnimation, openingAnimation, reduceBlur, fullScreenCover, fullScreenListCover, coverCornerDp, coverColorBackground, hideVolumeBar, hideSongStatus, hideOutputDevice, commentsButton, lyricsPreview, syncedLyrics, blurLyrics, lyricsFocus, miniPlayerTint, artistPageTint, artistShade, listBackground, statsForNerds, recentsAsGrid, speedDial, homeStreaks, liquidGlass, wavySeekbar, seekbarThickness, seekbarThumb, seekbarColor, seekbarTime, signalPathStyle, seekbarMarks, skipToChorus, sourcePill, coverGlow, doubleTapSeek, lyricScrubPreview, albumCovers, animatedCovers, episodePreviews, artistSignatures, signatureApi, motionQuality, animatedCoversWifiOnly, spotifyCanvas, canvasLook, spotifySaveLikes, spotifyMixes, lyricsAnimation, lyricsTextScale, playerStyle, dockMotion, controlStyle, movingCover, homeMovingCovers, hapticStrength, checkForUpdates, glassStyle, choiceMenus, frostedTopEdge, dockLens, pageTransition, lyricsAlign, lyricsGlow, highRefreshRate, performanceProfile, stillBackdrops, refreshRateHz, playerMotion, coverChange, welcome, wideLayout, separateExplore, sidePlayer, wrappedMusic)
            .fold(0) { acc, v -> acc * 31 + (v?.hashCode() ?: 0) }
}
