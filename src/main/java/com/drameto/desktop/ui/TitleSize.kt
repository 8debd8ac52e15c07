/*
 * The title size of a collection page's header, by title length.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Over 16 characters 48sp, else 72sp. (The same rule as in CollectionPageKt.kt, the newer page
 * design that stays out of the build.)
 */
fun titleSize(title: String): TextUnit = if (title.length > 16) 48.sp else 72.sp
