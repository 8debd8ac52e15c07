/*
 * The width classes an AppLayout is chosen for: narrow (phone-like), medium and wide windows.
 */
package com.drameto.ui

enum class WidthClass { COMPACT, MEDIUM, EXPANDED }
