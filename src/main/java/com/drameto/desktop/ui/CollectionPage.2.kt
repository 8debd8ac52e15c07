/*
 * Builds a centered error block for a page, with the caller's message as a bold headline, a fixed
 * connection hint below it, and a retry button that calls back to the caller; and PageLoading, the
 * spinner that stands in for a page on its first load.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A composable that shows an error message and a retry button.

@Composable
fun PageError(text: String, onRetry: () -> Unit) {
    // The column fills the width so that horizontal centering spans the whole page, and it puts
    // 12dp between its rows.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = K.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Check your connection and try again.", color = K.ink2, fontSize = 14.sp)
        // This composable holds no state, so onRetry is passed straight through and the caller
        // decides what retrying does.
        PillButton("Try again", onRetry)
    }
}

// A page's first load: a spinner where the content will be.
@Composable
fun PageLoading() {
    Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = K.ink3)
    }
}
