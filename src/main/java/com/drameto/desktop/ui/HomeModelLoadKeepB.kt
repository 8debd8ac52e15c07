/*
 * Binds a HiddenList and a HomeModel into a song predicate, so every call defers to homeModel.keep
 * with the same hidden list.
 */
package com.drameto.desktop.ui

import com.drameto.data.library.HiddenList
import com.drameto.data.model.Song

private class HomeModelLoadKeepB(
    private val hidden: HiddenList,
    private val homeModel: HomeModel,
) : (Song) -> Boolean {
    override fun invoke(song: Song) = homeModel.keep(hidden, song)
}
