/*
 * Awaits a picks refresh from the repository, then turns only the first section's items into
 * songs, dropping any that Pages.songOf cannot map; no section gives an empty list.
 */
package com.drameto.desktop.ui

import com.drameto.data.MusicRepository
import com.drameto.data.refreshPicks
import com.drameto.data.model.Song
import com.drameto.desktop.Pages

private suspend fun sourcesPicks(): List<Song> =
    MusicRepository.refreshPicks().await()
        .firstOrNull()?.items.orEmpty().mapNotNull(Pages::songOf)
