/*
 * Fetches the home screen's mood and genre list directly from Pages.moods(), unchanged.
 */
package com.drameto.desktop.ui

import com.drameto.data.model.MoodGenre
import com.drameto.desktop.Pages

internal suspend fun sourcesMoods(): List<MoodGenre> = Pages.moods()
