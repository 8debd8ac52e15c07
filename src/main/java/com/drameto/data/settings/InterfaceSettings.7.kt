package com.drameto.data.settings

import com.drameto.data.covers.ArtistSignatures
import com.drameto.data.model.ShelfItem
import kotlinx.serialization.Serializable

/**
 * User-facing preferences for the interface. Every field carries its stock value
 * as the default, so a fresh Settings object starts from the stock configuration.
 */
@Serializable
data class InterfaceSettings(
    val playlistGrid: Boolean = false,
    val playlistList: Boolean = false,
    val pinnedPlaylists: List<String> = emptyList(),
    val pinnedSpeedDial: List<ShelfItem> = emptyList(),
    val unpinnedLibrary: Set<String> = emptySet(),
    val bigMiniVideo: Boolean = true,
    val videoQuality: Int = 0,
    val videoPip: Boolean = false,      // keep the picture in a mini window when the watch screen closes
    val remotePointerSpeed: Float = 1.0f,    // TV remote: how fast the cursor moves while a key is held
    val remoteNaturalScroll: Boolean = true, // TV remote: swipe down to move the page down, like a touch screen
    val remoteTapToClick: Boolean = true,    // TV remote: a quick tap on the pad acts as OK
    val remoteStartOnTrackpad: Boolean = true, // TV remote: show the pointer as soon as the pad is touched
    val remoteVolumeKeys: Boolean = true,    // TV remote: the volume buttons change this phone's volume
    val liteMode: Boolean = false,
    val liteChecked: Boolean = false,
    val reduceAnimation: Boolean = false,
    val openingAnimation: Boolean = true,    // play the opening animation on startup
    val reduceBlur: Boolean = false,
    val fullScreenCover: Boolean = false,
    val fullScreenListCover: Boolean = false,
    val coverCornerDp: Int = 28,        // corner radius of the cover on the player screen
    val coverColorBackground: Boolean = true, // paint the player background from the cover's colours
    val hideVolumeBar: Boolean = true,
    val hideSongStatus: Boolean = false,
    val hideOutputDevice: Boolean = false,
    val commentsButton: Boolean = true,
    val lyricsPreview: Boolean = true,  // lyric teaser above the player controls
    val syncedLyrics: Boolean = true,   // show timed lyrics when the source has them
    val blurLyrics: Boolean = true,     // blur lines further from the current one
    val lyricsFocus: Boolean = true,    // focus mode: emphasise the active line and space the rest out
    val miniPlayerTint: Boolean = true, // tint the mini player from the cover's colours
    val artistPageTint: Boolean = true, // wash the artist page in the cover's colours
    val artistShade: ArtistShade = ArtistShade.LIGHT, // how dark the artist page runs
    val listBackground: ListBackground = ListBackground.AMBIENT, // background of the music list pages
    val statsForNerds: Boolean = false,
    val recentsAsGrid: Boolean = false,
    val speedDial: Boolean = true,
    val homeStreaks: Boolean = true,    // the streak rings on top of the home screen
    val liquidGlass: Boolean = true,
    val wavySeekbar: Boolean = false,
    val seekbarThickness: SeekbarThickness = SeekbarThickness.REGULAR,
    val seekbarThumb: SeekbarThumb = SeekbarThumb.DOT,
    val seekbarColor: SeekbarColor = SeekbarColor.PLAIN,
    val seekbarTime: SeekbarTime = SeekbarTime.LEFT,
    val signalPathStyle: SignalPathStyle = SignalPathStyle.DETAILS, // the signal-path card
    val seekbarMarks: Boolean = true,   // tick marks along the seek bar
    val skipToChorus: Boolean = false,  // the "skip to chorus" button while a song plays
    val sourcePill: Boolean = false,    // show the badge for where the song is playing from
    val coverGlow: Boolean = true,      // let the background glow breathe from the cover's colours while music plays
    val doubleTapSeek: Boolean = true,  // double tap one side of the player to skip
    val lyricScrubPreview: Boolean = true,  // dragging the scrubber shows a preview card for the lyric line
    val albumCovers: Boolean = true,
    val animatedCovers: Boolean = true, // motion album covers
    val episodePreviews: Boolean = true,    // motion frames on the podcast list
    val artistSignatures: Boolean = true,   // the animated name signature above the artist page
    val signatureApi: String = ArtistSignatures.DEFAULT_API,
    val motionQuality: MotionQuality = MotionQuality.MEDIUM,  // how sharp the animated covers are asked for
    val animatedCoversWifiOnly: Boolean = true,   // motion covers download only on Wi-Fi; off lets them use mobile data too
    val spotifyCanvas: Boolean = true,  // the looping video a Spotify track carries for its now-playing page
    val canvasLook: CanvasLook = CanvasLook.TINT,
    val spotifySaveLikes: Boolean = true,   // liking a Spotify track saves it in the Spotify app too
    val spotifyMixes: Boolean = true,       // Spotify's own mixes on home
    val lyricsAnimation: LyricsAnimation = LyricsAnimation.FLUID,   // how the synced lyrics sweep from line to line
    val lyricsTextScale: Float = 1.0f,  // synced-lyric text size on the player screen; 1 is the default
    // Player, dock, and startup interface
    val playerStyle: PlayerStyle = PlayerStyle.CLASSIC,
    val dockMotion: DockMotion = DockMotion.MINIMIZE,
    val controlStyle: ControlStyle = ControlStyle.ORBIT,    // layout of the floating controls on Now Playing
    val movingCover: Boolean = true,        // the moving cover art backdrop in grid rows
    val homeMovingCovers: Boolean = true,   // the same on every home screen shelf
    val hapticStrength: Float = 0.6f,       // scales the haptic feedback
    val checkForUpdates: Boolean = true,    // check for a newer build
    // Glass and motion settings
    val glassStyle: GlassStyle = GlassStyle.LIQUID,
    val choiceMenus: ChoiceMenuStyle = ChoiceMenuStyle.SCREEN,
    val frostedTopEdge: Boolean = true,     // a frosted strip under the bar when a page scrolls beneath it
    val dockLens: DockLens = DockLens.STRETCH,
    val pageTransition: PageTransition = PageTransition.SLIDE,
    val lyricsAlign: LyricsAlign = LyricsAlign.LEFT,
    val lyricsGlow: Boolean = false,        // a soft glow behind the active lyric line
    val highRefreshRate: Boolean = true,    // ask for the panel's fastest refresh
    val performanceProfile: PerformanceProfile = PerformanceProfile.PERFORMANCE,
    val stillBackdrops: Boolean = false,    // hold every picture behind the UI perfectly still
    val refreshRateHz: Int = 0,             // preferred refresh rate in Hz
    val playerMotion: PlayerMotion = PlayerMotion.SPRING,
    val coverChange: CoverChange = CoverChange.FADE,
    // Welcome and desktop layout fields
    val welcome: WelcomeState = WelcomeState.UNDECIDED,
    val wideLayout: Boolean = true, // the desktop library layout on wide windows
    val separateExplore: Boolean = true, // "For you" as its own top-level page rather than a chip in Home
    val sidePlayer: Boolean = true, // the side-docked player panel on wide windows; off keeps the bottom bar
    val wrappedMusic: Boolean = true, // the Music Wrapped showcase
)
