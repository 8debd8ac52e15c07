/*
 * Raised when the YouTube Music library page answers as signed out, so the caller can tell the
 * user to sign in again instead of showing an empty library.
 */
package com.drameto.data

/** The library page answered signed out. */
class LibrarySignedOut : Exception("YouTube Music answered signed out. Sign in again to see your library.")
