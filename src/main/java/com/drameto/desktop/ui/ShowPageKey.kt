/*
 * Adapts an (index, episode) key function into a key lookup by index over an episode list.
 */
package com.drameto.desktop.ui

import com.drameto.data.podcasts.PodcastEpisode

class ShowPageKey(
    private val key: (Int, Any) -> Any,
    private val items: List<PodcastEpisode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
