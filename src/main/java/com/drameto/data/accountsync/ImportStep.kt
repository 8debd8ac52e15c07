package com.drameto.data.accountsync

/** Steps the importer reports progress for. */
enum class ImportStep { SETTINGS_AND_SIGNINS, LIKES_AND_HIDDEN, PLAYLISTS, HISTORY, PICKER }
