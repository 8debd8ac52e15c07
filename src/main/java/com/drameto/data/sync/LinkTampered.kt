package com.drameto.data.sync

/** Thrown when the link check fails because an answer was changed on the way. */
class LinkTampered : Exception("the link check failed: an answer was changed on the way")
