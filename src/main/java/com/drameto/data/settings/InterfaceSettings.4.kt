/*
 * Holds the user's interface preferences as one immutable value that kotlinx.serialization can
 * encode and decode, so the whole set can be stored and read back as a unit. Each setting is a
 * constructor property with a default, so a no-argument call gives a complete configuration, and
 * code changes one setting with copy and a named argument, leaving the rest untouched. Most fields
 * are flags or enum choices, but a few depend on each other, as playlistList does on playlistGrid,
 * and a few use sentinel numbers, such as coverCornerDp. The collection fields, such as
 * pinnedPlaylists and unpinnedLibrary, are typed as read-only List and Set, so an update passes a
 * new collection through copy.
 */
package com.drameto.data.settings

import com.drameto.data.model.ShelfItem
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization treats each one as optional when
 * decoding, and a key missing from stored data takes its default here instead of failing. For
 * example, stored data holding only playlistGrid set to true decodes with videoQuality 720,
 * hapticStrength 1f and every other field at its default. By the same rule, changing a default
 * also changes the value read from any stored data that lacks that key. Properties are matched by
 * name and enum fields by constant name, so renaming either one leaves the previously stored value
 * unread. Adding a property without a default makes it required, and older data without that key
 * will then fail to decode.
 */
@Serializable
data class InterfaceSettings(
    // List/grid mode for the playlists/albums/artists library screen. true = grid.
    val playlistGrid: Boolean = false,
    // Whether that grid keeps a three-column tall-tiles ("list") density instead of
    // more tiles per row. Only meaningful while playlistGrid.
    val playlistList: Boolean = true,
    val pinnedPlaylists: List<String> = emptyList(),
    val pinnedSpeedDial: List<ShelfItem> = emptyList(),
    val unpinnedLibrary: Set<String> = emptySet(),
    val bigMiniVideo: Boolean = false,
    val videoQuality: Int = 720,                  // max height in px
    val videoPip: Boolean = true,
    val remotePointerSpeed: Float = 1f,
    val remoteNaturalScroll: Boolean = false,
    val remoteTapToClick: Boolean = true,
    val remoteStartOnTrackpad: Boolean = false,
    val remoteVolumeKeys: Boolean = true,
    val liteMode: Boolean = false,
    val liteChecked: Boolean = false,
    val reduceAnimation: Boolean = false,
    // When on, opening/closing the player plays a combined scale + press-depth
    // animation instead of a slide.
    val openingAnimation: Boolean = false,
    val reduceBlur: Boolean = false,
    val fullScreenCover: Boolean = false,
    val fullScreenListCover: Boolean = false,
    val coverCornerDp: Int = -1,                   // -1 = automatic
    val coverColorBackground: Boolean = true,
    val hideVolumeBar: Boolean = false,
    val hideSongStatus: Boolean = false,
    val hideOutputDevice: Boolean = false,
    val commentsButton: Boolean = true,
    val lyricsPreview: Boolean = true,
    val syncedLyrics: Boolean = true,
    val blurLyrics: Boolean = true,
    val lyricsFocus: Boolean = true,
    val miniPlayerTint: Boolean = true,
    val artistPageTint: Boolean = false,
    val artistShade: ArtistShade = ArtistShade.NORMAL,
    val listBackground: ListBackground = ListBackground.BLUR,
    val statsForNerds: Boolean = false,
    val recentsAsGrid: Boolean = false,
    val speedDial: Boolean = false,
    // Whether the Home tab shows its achievement tray (the current-streak capsule
    // and the achievements).
    val homeStreaks: Boolean = true,
    val liquidGlass: Boolean = false,
    val wavySeekbar: Boolean = false,
    val seekbarThickness: SeekbarThickness = SeekbarThickness.NORMAL,
    val seekbarThumb: SeekbarThumb = SeekbarThumb.BOUNCE,
    val seekbarColor: SeekbarColor = SeekbarColor.ACCENT,
    val seekbarTime: SeekbarTime = SeekbarTime.ELAPSED_REMAINING,
    val signalPathStyle: SignalPathStyle = SignalPathStyle.SOLID,           // Signal Path page-bar rail
    val seekbarMarks: Boolean = false,                                      // 10s tick marks
    val skipToChorus: Boolean = false,
    val sourcePill: Boolean = true,                                         // audio-quality badge on the cover
    val coverGlow: Boolean = false,                                         // playing-cover border glow
    val doubleTapSeek: Boolean = false,                                     // double-tap either cover half to seek
    val lyricScrubPreview: Boolean = false,                                 // hold + drag to scrub synced lyrics
    val albumCovers: Boolean = true,                                        // canvases on album pages
    val animatedCovers: Boolean = true,                                      // moving artwork on album pages
    val episodePreviews: Boolean = true,                                     // podcast-episode audio snippets under an episode
    val artistSignatures: Boolean = true,                                    // signatures under artist pages
    val signatureApi: String = "",                                           // the proxy's URL; empty = no signatures or motion art
    val motionQuality: MotionQuality = MotionQuality.HIGH,                   // quality level of motion clips
    val animatedCoversWifiOnly: Boolean = false,                             // only fetch motion covers on Wi-Fi
    val spotifyCanvas: Boolean = true,                                       // Canvas loops as the current track's cover
    val canvasLook: CanvasLook = CanvasLook.FRAMED,                          // how the Canvas loop is framed
    val spotifySaveLikes: Boolean = false,                                   // write likes into the user's own Spotify library
    val spotifyMixes: Boolean = true,                                        // show the user's Spotify mixes on Home
    val lyricsAnimation: LyricsAnimation = LyricsAnimation.GLOW,             // how the synced lyrics move, unrelated to [syncedLyrics]
    val lyricsTextScale: Float = 1f,                                         // multiplies the synced-lyrics size
    val playerStyle: PlayerStyle = PlayerStyle.CLASSIC,                      // how the full player looks
    val dockMotion: DockMotion = DockMotion.OFF,                             // how the bottom dock moves under a scroll
    val controlStyle: ControlStyle = ControlStyle.BUTTONS,                   // how the player is controlled (see ControlStyle)
    val movingCover: Boolean = true,                                         // keep the animated cover moving after you leave the player
    val homeMovingCovers: Boolean = true,                                    // moving covers on the home page
    val hapticStrength: Float = 1f,                                          // how hard the controls knock, 0–2
    val checkForUpdates: Boolean = true,                                     // check for a newer release on launch
    /** Which material the glass is made of. */
    val glassStyle: GlassStyle = GlassStyle.OFF,
    /** How tap dialogs arrive. */
    val choiceMenus: ChoiceMenuStyle = ChoiceMenuStyle.CLASSIC,
    val frostedTopEdge: Boolean = true,
    val dockLens: DockLens = DockLens.OFF,
    val pageTransition: PageTransition = PageTransition.OFF,
    val lyricsAlign: LyricsAlign = LyricsAlign.CENTER,                      // karaoke alignment for player lyrics and Lyric Lab
    val lyricsGlow: Boolean = true,
    val highRefreshRate: Boolean = false,
    val performanceProfile: PerformanceProfile = PerformanceProfile.STANDARD,
    val stillBackdrops: Boolean = false,
    val refreshRateHz: Int = 0,
    val playerMotion: PlayerMotion = PlayerMotion.DELIGHTFUL,
    val coverChange: CoverChange = CoverChange.GLIDE,
    /** The path through the welcome screen. */
    val welcome: WelcomeState = WelcomeState.FRESH,
    val wideLayout: Boolean = false,
    val separateExplore: Boolean = false,
    val sidePlayer: Boolean = false,
    val wrappedMusic: Boolean = false,                    // the optional music Stories in Wrapped
)
