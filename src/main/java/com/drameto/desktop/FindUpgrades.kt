/*
 * Starts up to three independent child coroutines for one song and gen; each calls Player.offer on
 * its own, in whatever order they finish.
 */
package com.drameto.desktop

import com.drameto.data.model.Song

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches the upgrade lookups in this scope: the JioSaavn and lossless add-ons when add-ons are
 * allowed and enabled, and the server copy when requested.
 */
internal fun CoroutineScope.findUpgrades(
    addons: Boolean, server: Boolean, wanted: JioSaavn.Wanted, song: Song, gen: Int,
) {
    // The add-on switches are read only here, at launch time.
    if (addons && Addons.jioSaavn.value) launch { findUpgradesJioSaavn(wanted, song, gen) }
    if (addons && Addons.lossless.value)  launch { findUpgradesLossless(wanted, song, gen) }
    // The server lookup does not depend on the add-on switches.
    if (server) launch { findUpgradesServer(song, wanted, gen) }
}
