/*
 * Fixes the episode view's three tabs in declaration order, each with its display label.
 */
package com.drameto.desktop.ui

/** Tabs of the episode view: Description, Transcript and Chapters. */
enum class EpisodeTab(val label: String) {
    DESCRIPTION("Description"),
    TRANSCRIPT("Transcript"),
    CHAPTERS("Chapters"),
}
