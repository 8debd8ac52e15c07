package com.drameto.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow

/**
 * Colours for the dock pill: tab ink on and off, search, the lens and rim gradients,
 * an optional film, and the shadow.
 */
class DockInk private constructor(
    val on: Color,
    val off: Color,
    val search: Color,
    val lensTop: Color,
    val lensBottom: Color,
    val rimTop: Color,
    val rimBottom: Color,
    val film: Color?,
    val shade: Shadow,
)
