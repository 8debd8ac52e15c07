/*
 * Asks Recommendations for songs that follow a seed song under the chosen engine, keeping only the
 * resulting song list.
 */
package com.drameto.desktop.ui

import com.drameto.data.model.Song
import com.drameto.data.reco.Recommendations
import com.drameto.data.settings.Recommender

private suspend fun sourcesRecommendations(
    seed: Song,
    engine: Recommender,
): List<Song> = Recommendations.after(seed, engine).songs
