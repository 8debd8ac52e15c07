package com.drameto.desktop

import com.drameto.data.sync.SyncResult
import com.drameto.desktop.account.DesktopAccountSync

// Delegates to whichever account backend DesktopAccountSync.current resolves to.
internal suspend fun saveStoresSync(): SyncResult = DesktopAccountSync.current.sync()
