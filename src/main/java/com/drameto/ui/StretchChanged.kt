/*
 * Compares two lens targets by Triple equality, component by component.
 */
package com.drameto.ui

import androidx.compose.ui.unit.Dp

// True once the current lens target differs from [at].
internal fun isStretchChanged(current: Triple<Int, Dp, Dp>, at: Triple<Int, Dp, Dp>): Boolean {
    return current != at
}
