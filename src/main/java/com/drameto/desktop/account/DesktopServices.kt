/*
 * Owns the Discord and Spotify pass-through slots. register creates each slot over its own file in
 * the given directory with the given cipher, then registers both with ServicesSync. The disconnect
 * helpers clear a slot and switch the matching service off. Both slots are lateinit, so register
 * must run before anything else here is used.
 */
package com.drameto.desktop.account

import com.drameto.data.accountsync.ServicesSync
import com.drameto.data.spotify.SpotifyWebPlayer
import com.drameto.data.sync.VaultCipher
import com.drameto.desktop.DiscordPresence

import java.io.File

object DesktopServices {

    lateinit var discord: PassThroughSlot
        private set

    lateinit var spotify: PassThroughSlot
        private set

    /**
     * Creates both slots in [dir] and registers them with [ServicesSync].
     */
    @Synchronized
    fun register(dir: File, cipher: VaultCipher) {
        discord = PassThroughSlot("discord", File(dir, "discord.bin"), cipher)
        spotify = PassThroughSlot("spotify", File(dir, "spotify.bin"), cipher)
        ServicesSync.register(discord.slot)
        ServicesSync.register(spotify.slot)
    }

    /**
     * Clears the Spotify slot and signs the Web Player out.
     */
    fun disconnectSpotify() {
        spotify.clear()
        SpotifyWebPlayer.signedOut()
    }

    /**
     * Clears the Discord slot and turns the presence off.
     */
    fun disconnectDiscord() {
        discord.clear()
        DiscordPresence.setEnabled(false)
    }

}
