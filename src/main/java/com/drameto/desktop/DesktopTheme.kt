/*
 * The Material theme under the desktop shell: the palette in force (KlangTheme.current) mapped
 * onto a Material colour scheme by shellScheme, so Material widgets match the K colours.
 */
package com.drameto.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.drameto.desktop.ui.KlangTheme
import com.drameto.desktop.ui.shellScheme

/** [content] under a Material theme built from the current Klang palette. */
@Composable
fun DesktopTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = shellScheme(KlangTheme.current), content = content)
