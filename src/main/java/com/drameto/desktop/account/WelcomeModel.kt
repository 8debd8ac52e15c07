package com.drameto.desktop.account

/** Pure decision: show the first-run welcome only while the desktop app is not signed in. */
fun needsWelcome(sync: DesktopSync): Boolean = !sync.signedIn.value
