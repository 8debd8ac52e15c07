/*
 * A JNA interface that exposes a native GetDpiForSystem call returning the system DPI as an
 * integer.
 */
package com.drameto.desktop

import com.sun.jna.Library

interface DpiCheck : Library {
    fun GetDpiForSystem(): Int
}
