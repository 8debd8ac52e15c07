/*
 * Lays out one credit as a tightly spaced vertical pair of Compose Material texts, colored from K.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A credit entry: the value in semi-bold above its smaller label.
@Composable
fun Credit(label: String, value: String) {
    // Children stack in call order with a 2.dp gap, so swapping the Text calls would put the label
    // on top.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(value, color = K.ink, fontWeight = FontWeight.SemiBold)
        // Only the label gets an explicit size; the value keeps the inherited text style's size.
        Text(label, color = K.ink3, fontSize = 12.sp)
    }
}
