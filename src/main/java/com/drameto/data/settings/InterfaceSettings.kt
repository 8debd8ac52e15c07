package com.drameto.data.settings

import com.drameto.data.model.ShelfItem
import kotlinx.serialization.Serializable

/**
 * Interface preferences: layout, the mini player, motion and animation, the now‑playing
 * screen, lyrics, updates and display options.
 */
@Serializable
class InterfaceSettings(
    // ── Layout ──
    val playlistGrid: Boolean,      // library grid
    val playlistList: Boolean,      // library sections under the search bar
    val pinnedPlaylists: List<String>, // playlists pinned to the library shelf
    val pinnedSpeedDial: List<ShelfItem>,
    // The library rows the user has hidden from the Library shelf.
    val unpinnedLibrary: Set<String>,
    val bigMiniVideo: Boolean,      // enlarged video in the mini player
    val videoQuality: Int,          // preferred video stream quality
    val videoPip: Boolean,          // Auto Pop‑out — picture‑in‑picture
    // The Spot remote's pointer feel — how fast the cursor glides per finger move.
    val remotePointerSpeed: Float,
    // Invert the trackpad's two-finger scroll.
    val remoteNaturalScroll: Boolean,
    // Tap-to-click on the trackpad — a light single tap acts like a click (OK).
    val remoteTapToClick: Boolean,
    // Open the Spot remote straight into trackpad mode.
    val remoteStartOnTrackpad: Boolean,
    // Hardware volume keys drive the music while you're browsing the Spot.
    val remoteVolumeKeys: Boolean,
    val liteMode: Boolean,          // Lite Mode
    val liteChecked: Boolean,       // the Lite check already ran
    val reduceAnimation: Boolean,   // Reduced Animation — soften the ambient motion
    val openingAnimation: Boolean,  // Opening Animation — play the entrance motion on launch
    val reduceBlur: Boolean,        // Reduced Blur — quiet the frosted/blurred surfaces
    val fullScreenCover: Boolean,   // Full Screen Cover — player background fills the whole screen
    val fullScreenListCover: Boolean, // Full Screen List Cover — the cover behind the library lists
    val coverCornerDp: Int,         // cover corner size (dp)
    val coverColorBackground: Boolean, // Cover Color Background
    val hideVolumeBar: Boolean,
    val hideSongStatus: Boolean,
    val hideOutputDevice: Boolean,  // hide the cast / output-device button on the player
    val commentsButton: Boolean,
    val lyricsPreview: Boolean,     // lyric preview on the player
    val syncedLyrics: Boolean,      // fullscreen lyrics follow the playing line and auto-scroll
    val blurLyrics: Boolean,        // blur the lyric lines around the active one
    val lyricsFocus: Boolean,       // focus mode for the active lyric line
    val miniPlayerTint: Boolean,
    val artistPageTint: Boolean,
    val artistShade: ArtistShade,
    val listBackground: ListBackground, // the art wash behind the library lists
    val statsForNerds: Boolean,
    val recentsAsGrid: Boolean,     // Home recently-played tiles as a grid
    val speedDial: Boolean,         // the Settings speed-dial shortcut row
    val homeStreaks: Boolean,       // streaks on Home
    val liquidGlass: Boolean,       // frosted-glass overlay material
    val wavySeekbar: Boolean,       // animate a wave while playing; off → flat straight progress
    val seekbarThickness: SeekbarThickness, // seekbar thickness
    val seekbarThumb: SeekbarThumb, // seekbar playhead style
    val seekbarColor: SeekbarColor, // played-portion colour of the seekbar
    val seekbarTime: SeekbarTime,   // where the seekbar time readout sits
    val signalPathStyle: SignalPathStyle, // how decorated the signal-path header is
    val seekbarMarks: Boolean,      // show marks on the seekbar
    val skipToChorus: Boolean,      // "skip to the chorus" button on the players
    val sourcePill: Boolean,        // the small source pill on the full player
    val coverGlow: Boolean,         // glow around the album cover on the fullscreen player
    val doubleTapSeek: Boolean,     // double-tap to seek
    val lyricScrubPreview: Boolean, // preview lyric lines while scrubbing
    val albumCovers: Boolean,       // album-cover preference
    val animatedCovers: Boolean,    // animated cover art
    val episodePreviews: Boolean,   // podcast-show covers animate as episode previews
    val artistSignatures: Boolean,  // animated artist "signature" clip on the artist page
    val signatureApi: String,       // base URL of the signature service
    val motionQuality: MotionQuality, // quality cap for the animated clips
    val animatedCoversWifiOnly: Boolean, // animated album covers load on Wi-Fi only
    val spotifyCanvas: Boolean,     // Canvas clip played in the cover's place on the full-screen player
    val canvasLook: CanvasLook,     // how the Canvas clip is presented on the full-screen cover
    val spotifySaveLikes: Boolean,  // save likes to Spotify too
    val spotifyMixes: Boolean,      // Spotify recommendation mixes
    val lyricsAnimation: LyricsAnimation, // theme the standard lyrics' animation
    val lyricsTextScale: Float,     // scale the lyrics text
    val playerStyle: PlayerStyle,   // player layout
    val dockMotion: DockMotion,
    val controlStyle: ControlStyle,
    val movingCover: Boolean,
    val homeMovingCovers: Boolean,
    val hapticStrength: Float,      // haptic strength for the control taps
    val checkForUpdates: Boolean,
    val glassStyle: GlassStyle,     // Liquid-Glass option pack
    val choiceMenus: ChoiceMenuStyle, // how a pick-one-of-several menu opens
    val frostedTopEdge: Boolean, // the status-bar strip gets a soft frosted-glass fade
    val dockLens: DockLens,          // how the bottom dock reads against the lens
    val pageTransition: PageTransition, // the navigation-transition style
    val lyricsAlign: LyricsAlign,       // lyrics text alignment
    val lyricsGlow: Boolean,            // a soft accent glow on the active lyric line
    val highRefreshRate: Boolean,       // prefer a high refresh rate
    val performanceProfile: PerformanceProfile,
    val stillBackdrops: Boolean,        // keep backdrops still
    val refreshRateHz: Int,             // refresh rate in Hz
    val playerMotion: PlayerMotion,
    val coverChange: CoverChange,       // now-playing cover transition on a song change
    val welcome: WelcomeState,
    val wideLayout: Boolean,        // Wide tablet layout — spread rows across the screen
    val separateExplore: Boolean,   // split the mixed Explore feed into separate chips
    val sidePlayer: Boolean,        // wide layout — show the full player beside the library
    val wrappedMusic: Boolean,
)
