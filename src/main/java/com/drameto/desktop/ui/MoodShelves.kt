package com.drameto.desktop.ui

import com.drameto.desktop.Pages

/** Shelves behind a mood-chip page. */
suspend fun moodShelves(mood: Page.Mood): List<Pages.Shelf> = Pages.shelves(mood.browseId, mood.params)
