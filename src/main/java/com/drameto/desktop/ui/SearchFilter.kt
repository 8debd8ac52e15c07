/*
 * Lists the search categories, each with its display label, starting with ALL.
 */
package com.drameto.desktop.ui

enum class SearchFilter(val label: String) {
  ALL("All"),
  SONGS("Songs"),
  ALBUMS("Albums"),
  ARTISTS("Artists"),
  PLAYLISTS("Playlists"),
  PODCASTS("Podcasts"),
}
