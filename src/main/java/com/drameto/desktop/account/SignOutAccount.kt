/*
 * Forward sign-out either to the current account sync or to a sync the caller passes.
 */
package com.drameto.desktop.account

/** Sign out of the current Klang account. */
internal suspend fun signOutAccount() {
    DesktopAccountSync.current.signOut()
}

/** Sign out of the given account sync. */
internal suspend fun signOutSync(sync: DesktopSync) {
    sync.signOut()
}
