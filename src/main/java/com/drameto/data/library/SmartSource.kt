/*
 * Where a smart playlist draws its songs from.
 */
package com.drameto.data.library

import kotlinx.serialization.Serializable

/** The pool a smart playlist picks from: everything known, played songs, likes or downloads. */
@Serializable
enum class SmartSource { EVERYTHING, HISTORY, LIKED, DOWNLOADS }
