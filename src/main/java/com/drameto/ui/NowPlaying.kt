/*
 * Placements for the player; PANE and STRIP count as side placements.
 */
package com.drameto.ui

enum class NowPlaying { NONE, DOCK, BAR, PANE, STRIP }
