/*
 * The chrome's icon: a vector image tinted with one colour, drawn through Material's Icon so it
 * scales and reads the same as the icons elsewhere.
 */
package com.drameto.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** [imageVector] in [tint]; [contentDescription] names it for accessibility (null: decorative). */
@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color) =
    androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)
