package com.drameto.data.accountsync

import com.drameto.data.sync.Mirror
import com.drameto.data.sync.SyncAdapter

/** Every sync adapter, gathered in one place. */
class SyncAdapters(
    val plays: PlaysSync,
    val playsClear: Mirror,
    val settingsAndServices: List<Mirror>,
    val library: List<Mirror>,
    val playlists: PlaylistOpLog,
    val taste: TasteSignals,
    val clearStores: (Boolean) -> Unit,
) {
    /** The clear log first, then settings/services, then the library mirrors. */
    val mirrors: List<Mirror> = listOf(playsClear) + settingsAndServices + library

    /** The plays, playlist and taste adapters followed by every mirror. */
    val all: List<SyncAdapter> = listOf<SyncAdapter>(plays, playlists, taste) + mirrors
}
