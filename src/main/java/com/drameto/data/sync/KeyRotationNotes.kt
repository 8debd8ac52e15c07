/*
 * Picks the wording shown after a device is removed, based on the outcome of that removal. Each
 * message goes through Tr.f with the removed device name as its first argument. The OUTDATED case
 * also passes the comma-joined outdated device names as a second argument. The two constants hold
 * fixed text for the pending state.
 */
package com.drameto.data.sync

import com.drameto.i18n.Tr

/**
 * Wording of the notices shown after a device is removed and the library's
 * key is rotated: a removed device can't read anything saved after the
 * rotation.
 */
object KeyRotationNotes {

    /** The notice for a device removal with the given [result]. */
    fun removal(result: KlangAccount.Removal, removed: String, outdated: List<String>): String =
        when (result) {
            // The when has no else branch, so every Removal value must be given a case here.
            KlangAccount.Removal.ROTATED ->
                Tr.f("{0} is signed out, and your library has a new key: {0} can't read anything saved from now on.", removed)
            // The quoted labels in these messages are the names of the actions the user must pick,
            // such as PENDING_TITLE.
            KlangAccount.Removal.NO_RECOVERY ->
                Tr.f("{0} is signed out. Make a \u201cNew recovery phrase\u201d, then choose \u201cProtect my library\u201d, so {0} can't read what you save next.", removed)
            // outdated is used only here; an empty list joins to an empty string.
            KlangAccount.Removal.OUTDATED ->
                Tr.f("{0} is signed out. Update Klang on {1} first, then choose \u201cProtect my library\u201d in your account.", removed, outdated.joinToString(", "))
            // Two outcomes share one message, since in both the new key is still missing.
            KlangAccount.Removal.PENDING, KlangAccount.Removal.NO_SYNC ->
                Tr.f("{0} is signed out. Your library's new key isn't in place yet: choose \u201cProtect my library\u201d in your account to finish.", removed)
            // Plain removal: no key note is added.
            KlangAccount.Removal.REMOVED -> Tr.f("{0} is signed out.", removed)
        }

    /** Lists the devices that keep access. */
    fun keepingAccess(names: List<String>): String = Tr.f(
        "These keep access: {0}. Remove any you don't recognise.",
        names.joinToString(", "),
    )

    /** Shown while the new key of the library is not yet in place after a removal. */
    const val PENDING_TITLE = "Protect my library"
    /**
     * Plain constant, not passed through Tr.
     */
    const val PENDING_LINE =
        "A device was removed but your library's new key isn't in place yet. " +
        "Type your password to finish."
}
