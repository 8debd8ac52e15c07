/*
 * Binds a HiddenList and a HomeModel into a song predicate, so each song passed in is judged by
 * homeModel.keep against that hidden list.
 */
package com.drameto.desktop.ui

import com.drameto.data.library.HiddenList
import com.drameto.data.model.Song

private class HomeModelLoadKeepA(
    private val hidden: HiddenList,
    private val homeModel: HomeModel,
) : (Song) -> Boolean {
    override fun invoke(song: Song) = homeModel.keep(hidden, song)
}
