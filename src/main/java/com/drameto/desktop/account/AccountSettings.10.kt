/*
 * Private helpers that read and write Compose state holders for Last.fm credentials, the Discord
 * application id and the device row picked for rename or sign-out, so callbacks can change these
 * values by passing the holder in.
 */
package com.drameto.desktop.account

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun setLastFmKey(key: MutableState<String>, s: String) { key.value = s }

private fun lastFmSecret(secret: MutableState<String>): String = secret.value

private fun setLastFmSecret(secret: MutableState<String>, s: String) { secret.value = s }

/**
 * Takes a read-only State, so the saved Discord value can be read here but never changed.
 */
private fun discordSaved(saved: State<String>): String = saved.value

private fun discordAppId(appId: MutableState<String>): String = appId.value

private fun setDiscordAppId(appId: MutableState<String>, s: String) { appId.value = s }

/**
 * Hands the clicked row to setRenaming; sign-out below follows the same pattern with
 * setSigningOut.
 */
private fun onRenameDevice(renaming: MutableState<AccountPages.DeviceRow?>, it: AccountPages.DeviceRow) { setKlangAccountPageRenaming(renaming, it) }

private fun onSignOutDevice(signingOut: MutableState<AccountPages.DeviceRow?>, it: AccountPages.DeviceRow) { setKlangAccountPageSigningOut(signingOut, it) }
