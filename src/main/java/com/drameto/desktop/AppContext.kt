/*
 * The desktop app's data directory and its Context, which main and every store take their files
 * from. Kept apart from main (MainKt.kt), so the stores and preferences that need them build on
 * their own.
 */
package com.drameto.desktop

import android.content.Context
import java.io.File

/** The desktop data directory under the home folder. */
val appRoot: File get() = File(System.getProperty("user.home"), ".klang")

/** The app's context on desktop: every file store hangs off this one directory, the desktop
 *  mirror of an Android filesDir. */
val appContext: Context by lazy { Context(appRoot) }
