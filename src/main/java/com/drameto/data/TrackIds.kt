package com.drameto.data

import com.drameto.data.local.LocalMusic
import com.drameto.data.radio.Radio
import com.drameto.data.subsonic.Subsonic

/**
 * Whether [id] is a YouTube id, i.e. not a local file, a Subsonic track, a radio station or a book.
 */
fun isYouTubeId(id: String): Boolean =
    !LocalMusic.isLocal(id) && !Subsonic.isSubsonic(id) && !Radio.isRadio(id) && !id.startsWith("book:")
