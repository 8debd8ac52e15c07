/*
 * The main panel's body under the top bar: the page that the navigator has open.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Hosts the routed page, filling the panel. */
@Composable
fun MainContentHost() {
    Box(Modifier.fillMaxSize()) { PageBody() }
}
