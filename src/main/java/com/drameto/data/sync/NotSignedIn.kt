package com.drameto.data.sync

/** Thrown when no account is signed in. */
class NotSignedIn : IllegalStateException("not signed in")
