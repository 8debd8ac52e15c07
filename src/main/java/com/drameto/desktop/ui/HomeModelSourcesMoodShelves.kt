/*
 * Chooses shelves for a mood: with no mood, the default home shelves; otherwise those for its
 * browse id and params.
 */
package com.drameto.desktop.ui

import com.drameto.data.model.MoodGenre
import com.drameto.desktop.Pages

private suspend fun sourcesMoodShelves(m: MoodGenre?): List<Pages.Shelf> =
    if (m == null) Pages.home().shelves else Pages.shelves(m.browseId, m.params)
