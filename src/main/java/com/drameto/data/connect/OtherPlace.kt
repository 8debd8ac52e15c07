package com.drameto.data.connect

/** What is playing somewhere else, if anything. */
data class OtherPlace(val playing: Boolean, val songId: String?)
