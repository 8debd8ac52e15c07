package com.drameto.data.settings

import com.drameto.data.model.ShelfItem
import kotlinx.serialization.Serializable

/**
 * Interface settings, with a default for each setting.
 */
@Serializable
data class InterfaceSettings(
    val playlistGrid: Boolean = false,       // show playlists as tiles, not a list
    val playlistList: Boolean = false,       // show playlists as a list
    val pinnedPlaylists: List<String> = emptyList(), // playlist ids pinned to top
    val pinnedSpeedDial: List<ShelfItem> = emptyList(), // ordered quick-picks on Home
    val unpinnedLibrary: Set<String> = emptySet(), // library shelves hidden from pinning
    // Player interface
    val bigMiniVideo: Boolean = true,        // big mini-player preview while video plays
    val videoQuality: Int = 0,
    val videoPip: Boolean = false,           // try to PiP a playing video on home (off by default)
    // Desktop companion, phone as a trackpad and d-pad.
    val remotePointerSpeed: Float = 1.0f,    // cursor speed multiplier, 1 is the default feel
    val remoteNaturalScroll: Boolean = true,
    val remoteTapToClick: Boolean = true,
    val remoteStartOnTrackpad: Boolean = true, // open in trackpad mode, not the d-pad
    val remoteVolumeKeys: Boolean = true,    // phone volume keys move the desktop's volume
    val liteMode: Boolean = false,
    val liteChecked: Boolean = false,
    // Interface toggles
    val reduceAnimation: Boolean = false,    // fewer motion effects across the app
    val openingAnimation: Boolean = true,    // play the opening intro at launch
    val reduceBlur: Boolean = false,         // use plainer, opaque panels instead of blur
    val fullScreenCover: Boolean = false,    // let art fill the screen, full-screen play
    val fullScreenListCover: Boolean = false, // stretch cover art to fill the page width
    val coverCornerDp: Int = 28,             // radius of list-cover corners, in dp
    val coverColorBackground: Boolean = true, // bright cover art colours the screen
    val hideVolumeBar: Boolean = true,       // drop the device volume strip from the player
    val hideSongStatus: Boolean = false,     // conceal the playing source and bitrate line
    val hideOutputDevice: Boolean = false,   // conceal the output device name
    val commentsButton: Boolean = true,      // show the comments shortcut on the player
    val lyricsPreview: Boolean = true,       // one-line lyric preview under the list cover
    val syncedLyrics: Boolean = true,        // follow lyrics in sync when timestamped ones exist
    val blurLyrics: Boolean = true,          // soften the lyrics behind the pager and mini player
    val lyricsFocus: Boolean = true,         // dim and scale the lyrics away from the current line
    val miniPlayerTint: Boolean = true,      // colour the mini player's frost from the song
    val artistPageTint: Boolean = true,      // light the artist page by the song that is playing
    val artistShade: com.drameto.data.settings.ArtistShade = com.drameto.data.settings.ArtistShade.LIGHT, // ambient-backdrop shade on the artist page
    val listBackground: com.drameto.data.settings.ListBackground = com.drameto.data.settings.ListBackground.AMBIENT, // what colours the list behind the songs
    val statsForNerds: Boolean = false,      // developer counters
    val recentsAsGrid: Boolean = false,      // recently played as tiles instead of the horizontal shelf
    val speedDial: Boolean = true,           // the quick-pick grid on Home
    val homeStreaks: Boolean = true,         // the yearly contribution grid on Home
    val liquidGlass: Boolean = true,         // refracting glass effect
    val wavySeekbar: Boolean = false,        // sinusoidal waves on the seekbar
    val seekbarThickness: com.drameto.data.settings.SeekbarThickness = com.drameto.data.settings.SeekbarThickness.REGULAR, // small, regular, big
    val seekbarThumb: com.drameto.data.settings.SeekbarThumb = com.drameto.data.settings.SeekbarThumb.DOT,                 // the playhead glyph
    val seekbarColor: com.drameto.data.settings.SeekbarColor = com.drameto.data.settings.SeekbarColor.PLAIN,               // the played-track colour
    val seekbarTime: com.drameto.data.settings.SeekbarTime = com.drameto.data.settings.SeekbarTime.LEFT,                   // time labels, off or either end
    val signalPathStyle: com.drameto.data.settings.SignalPathStyle = com.drameto.data.settings.SignalPathStyle.DETAILS,   // the playing source and bitrate pill
    val seekbarMarks: Boolean = true,        // chapter, silence, and section marks on the player seekbar
    val skipToChorus: Boolean = false,       // the button that jumps to the song's chorus or refrain
    val sourcePill: Boolean = false,         // show the playing source as a small pill above the seekbar
    val coverGlow: Boolean = true,          // shadow under the player cover
    val doubleTapSeek: Boolean = true,      // double-tap the art's left or right to skip
    val lyricScrubPreview: Boolean = true,  // show the time band while dragging lyrics
    val albumCovers: Boolean = true,        // show cover art in the lists
    val animatedCovers: Boolean = true,     // looping album-cover motion
    val episodePreviews: Boolean = true,    // autoplay podcast episode previews
    val artistSignatures: Boolean = true,   // artist audio signatures beside matching albums
    val signatureApi: String = "https://signatures.example", // the server that serves signatures
    val motionQuality: com.drameto.data.settings.MotionQuality = com.drameto.data.settings.MotionQuality.MEDIUM, // motion detail
    val animatedCoversWifiOnly: Boolean = true, // only stream motion video on Wi-Fi
    val spotifyCanvas: Boolean = true,       // looping Canvas clips
    val canvasLook: com.drameto.data.settings.CanvasLook = com.drameto.data.settings.CanvasLook.TINT, // blur the clip into a tint, or full bleed
    val spotifySaveLikes: Boolean = true,      // push klang likes and removals up to Spotify
    val spotifyMixes: Boolean = true,        // daily mixes and artist radio
    val lyricsAnimation: com.drameto.data.settings.LyricsAnimation = com.drameto.data.settings.LyricsAnimation.FLUID,
    // a multiplier on every lyric text size, 1.0 is default
    val lyricsTextScale: Float = 1.0f,
    // the player screen's look
    val playerStyle: com.drameto.data.settings.PlayerStyle = com.drameto.data.settings.PlayerStyle.CLASSIC,
    // how the micro-dock leaves and returns
    val dockMotion: com.drameto.data.settings.DockMotion = com.drameto.data.settings.DockMotion.MINIMIZE,
    // the player's transport row style
    val controlStyle: com.drameto.data.settings.ControlStyle = com.drameto.data.settings.ControlStyle.ORBIT,
    val movingCover: Boolean = true,         // album cover pans slowly
    val homeMovingCovers: Boolean = true,    // pan and tilt album tiles in the home shelves too
    val hapticStrength: Float = 0.6f,        // tick across the app, 0 off, 1 full
    val checkForUpdates: Boolean = true,
    val glassStyle: com.drameto.data.settings.GlassStyle = com.drameto.data.settings.GlassStyle.LIQUID, // Classic bars vs the refractive Liquid dock
    val choiceMenus: com.drameto.data.settings.ChoiceMenuStyle = com.drameto.data.settings.ChoiceMenuStyle.SCREEN, // how little selection menus open
    val frostedTopEdge: Boolean = true,      // the top bar fades out at its edge
    val dockLens: com.drameto.data.settings.DockLens = com.drameto.data.settings.DockLens.STRETCH, // the Liquid dock's tab edges
    val pageTransition: com.drameto.data.settings.PageTransition = com.drameto.data.settings.PageTransition.SLIDE, // page-turn and song-paging animation
    val lyricsAlign: com.drameto.data.settings.LyricsAlign = com.drameto.data.settings.LyricsAlign.LEFT,            // alignment of the lyric text
    val lyricsGlow: Boolean = false,        // a warm glow that rises with the sung line
    val extraOne: Boolean = true,
    val performanceProfile: PerformanceProfile = PerformanceProfile.PERFORMANCE,
    val extraTwo: Boolean = false,
    val count: Int = 0,
    val playerMotion: com.drameto.data.settings.PlayerMotion = com.drameto.data.settings.PlayerMotion.SPRING,
    val coverChange: com.drameto.data.settings.CoverChange = com.drameto.data.settings.CoverChange.FADE,
    val welcomeState: com.drameto.data.settings.WelcomeState = com.drameto.data.settings.WelcomeState.UNDECIDED,
    val extraThree: Boolean = true,
    val extraFour: Boolean = true,
    val extraFive: Boolean = true,
    val extraSix: Boolean = true
)
